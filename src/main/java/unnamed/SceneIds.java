package unnamed;

/** Scene ids of ResourceTable. The screens name the scenes they load by number. */
interface SceneIds {
}
