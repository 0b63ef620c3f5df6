package unnamed;

/** Picture ids of ResourceTable. The screens name the pictures they load by number. */
interface ImageIds {
}
