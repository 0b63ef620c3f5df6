package unnamed;

/** The look of the menus, read by ScreenState from the `config` line of the menu data. */
final class GameConfig {
	int panelColor;
	int textColor;
	int highlightColor;
	int dimColor;
}
