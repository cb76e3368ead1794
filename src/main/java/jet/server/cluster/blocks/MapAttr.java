package jet.server.cluster.blocks;

/**
 * The shared maps of the server. A global map is one for the whole server (or cluster); a realm
 * map is one for each realm.
 */
public enum MapAttr {
	SCHEDULE_RUNING_TASKS, globalNLSMap, aliasMappingMap, StorageResources,
	RESOURCE_ALIAS, USER_PREFERENCE_MANAGER, DHTML_PREFERENCE_MANAGER, SAVED_PARAMETERLIST_MAP,
	REMOVED_USERS_MAP
}
