package unnamed;

/** Model ids of ResourceTable. The screens name the models they load by number. */
interface ModelIds {
}
