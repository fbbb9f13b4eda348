package com.elredor.generalStore.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of all structured sync checkers of a repository, keyed by the identifier of the
 * checker.
 */
public class MDFMultiStructureSyncCheckInfo {

    private final Map<String, MDFStructureInfo> _structureInfos = new LinkedHashMap<>();

    /**
     * Records the result of one checker; a null result is not recorded.
     */
    public void addStructureInfo(String structuredSyncIdentifier, MDFStructureInfo structureInfo) {
        if (structureInfo != null) {
            _structureInfos.put(structuredSyncIdentifier, structureInfo);
        }
    }
}
