/*
 * Reads the object section of a binary delta through the injected IBinaryReader, building one
 * DeltaObjectInfo per object entry keyed by object name and reading past metadata entries along
 * the way. Each call consumes the shared reader from wherever earlier reads left it. A static
 * helper writes text to a log file in the temp directory.
 */
package vellavex.mdf.mdfdeltamodel;

import vellavex.deltamodel.io.IBinaryReader;
import vellavex.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class MDFDeltaMergeHelper {
	private final IBinaryReader _deltaModelReader;
	public MDFDeltaMergeHelper(IBinaryReader deltaModelReader){
		_deltaModelReader = deltaModelReader;
		
	}
	
	private Map<String,DeltaObjectInfo> enhanceDeltaTreeObjectWithRelationsInfo(Map<String, DeltaObjectInfo> deltaObjects){
		return null;
	}
	
	
	/**
	 * The first marker comes from readNextType and each later one from getNextMarker. A marker of
	 * -1 or any value of zero or more ends the loop, and negative values not listed are skipped.
	 * An entry whose object name repeats replaces the earlier entry in the map.
	 */
	public Map<String, DeltaObjectInfo> readContainedObjectsFromDelta() throws IOException {
		Map<String, DeltaObjectInfo> result = new HashMap<String, DeltaObjectInfo>();
		boolean continueReadingObjectsByteArray = true;

		// negative values are markers, anything else ends the object section
		int type = _deltaModelReader.readNextType();
		while (continueReadingObjectsByteArray) {
			if (type < 0) {
			
			switch (type) {
			case -6:
				_deltaModelReader.readRemovedMetaData();
				break;
			case -19: 
				_deltaModelReader.readReadOnlyMetaData();
				break;
			case -20: 
				_deltaModelReader.readNoReadAccessMetaData();
				break;
			case -9:
				_deltaModelReader.readChangedUUID();
				break;
				
			// object entries, -8 is passed on as flag to the object info
			case -8:
			case -7:
				_deltaModelReader.readObjectInfo();
				String uuid = _deltaModelReader.getUuid();
				String xmiid = _deltaModelReader.getObjectName();
				String name = null;
				if (_deltaModelReader.areAttributesFollowed()) {
					while (_deltaModelReader.readNextAttribute()) {
						// The last name attribute whose value isn't the string "null" wins; if
						// there is none, name stays null.
						if ("vellavex.mm.commoncore.NamedArtefact.name".equals(_deltaModelReader.getAttName()) && !"null".equals(_deltaModelReader.getAttValue()))
								name = _deltaModelReader.getAttValue();
					}
				}
				// Marker -8 sets this flag to true and -7 sets it to false.
				DeltaObjectInfo objectInfo = DeltaObjectInfo.createInstance(xmiid, uuid, name, _deltaModelReader.getObjectClass(), type == -8);
				result.put(xmiid, objectInfo);
				break;
				
			// end marker
			case -1:
				continueReadingObjectsByteArray = false;
				break;
				
			default:
				break;
			}
			
			type = _deltaModelReader.getNextMarker();
			
			}else{
					continueReadingObjectsByteArray = false;
					break;
			}
		}
		return result;
	}
	
	
	public static void saveLogToFile(String out, String fileName) {

		Writer writer = null;
		File tmpFile = null;
		try {
			// fileName is placed straight after the java.io.tmpdir value with no separator
			// inserted, and ".log" is then appended.
			String fullFileName = new StringBuilder(String.valueOf(System.getProperty("java.io.tmpdir"))).append(fileName).append(".log").toString();
			tmpFile = new File(fullFileName);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			// An existing file is deleted and recreated, so each call replaces its content; an
			// IOException is only logged, not rethrown.
			tmpFile.createNewFile();
			writer = new FileWriter(tmpFile);
			writer.write(out.toString());
		} catch (IOException e) {
			Log.logException("", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.logException("", e);
				}
			}
			
		}

	}
}
