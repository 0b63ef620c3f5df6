package unnamed;

/**
 * The model files of the node tables: a node id (file << 8) | object takes object `object` of
 * RESOURCE_IDS[file]. Files 0-3 the front end's scenes and models, 4 the shared nodes, 5 the
 * characters, 6 the race's cars.
 */
interface ModelTable {
	int[] RESOURCE_IDS = { 73, 75, 3, 2, 76, 87, 88 };
}
