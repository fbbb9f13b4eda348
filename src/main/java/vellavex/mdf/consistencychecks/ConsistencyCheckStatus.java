/*
 * Records the result of one consistency check as an Eclipse IStatus: a severity, the affected
 * artifact, a description and a list of related artifacts, each a uuid with optional info. Callers
 * fill it through setters and addRelatedArtifacts. getMessage rebuilds the text from these fields
 * through toString on every call, using localized patterns. The status has no children, code,
 * exception or plugin. It can hold another IStatus through setWrappedStatus, which none of its own
 * methods reads.
 */
package vellavex.mdf.consistencychecks;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Minimale IStatus-Implementierung zur Aufnahme des Ergebnisses einer Konsistenzprüfung.
 */
public class ConsistencyCheckStatus implements IStatus, java.io.Serializable{
	

	private static final long serialVersionUID = -8011563737638459169L;
	/**
	 * Severity 0 means no finding. It equals IStatus.OK, so isOK and toString treat the default
	 * state as OK.
	 */
	protected static final byte NULL_VALUE    = 0;
	protected static final byte NO_NULL_VALUE = 1;
	
	private String _nameOfConsistencyCheck;
	
	/**
	 * Verweis auf ein betroffenes Artefakt mit zugehöriger Information
	 */
	public static class RelatedArtifactAndInfo implements java.io.Serializable {
		
		private static final long serialVersionUID = -9044077776801258151L;
		
		private String _uuid;
		private String _info;
		/**
		 * Holds a uuid found inside the info text. Only the three-argument constructor sets it,
		 * and toString never prints it.
		 */
		private String _uuidFromInfo;
				
		public RelatedArtifactAndInfo() {
			super();
		}
		
		/**
		 * @param uuid
		 * @param info
		 */
		public RelatedArtifactAndInfo(String uuid, String info) {
			super();
			this._uuid = uuid;
			this._info = info;
		}

		/**
		 * @param uuid
		 * @param info
		 * @param uuidFromInfo
		 */
		public RelatedArtifactAndInfo(String uuid, String info, String uuidFromInfo) {
			super();
			this._uuid = uuid;
			this._info = info;
			this._uuidFromInfo = uuidFromInfo;
		}
		
		public String getUuid() {
			return _uuid;
		}
		
		public String getInfo() {
			return _info;
		}
		
		public String getUuidFromInfo() {
			return _uuidFromInfo;
		}

	}
	
	/**
	 * Starts at 0, which means OK. setSeverity accepts any int.
	 */
	private int _severity = NULL_VALUE;
	private String _affectedArtifactUuid;
	private String _description;
	/**
	 * The list is created eagerly, so adding and printing never meet a null list.
	 * getRelatedArtifacts returns this same list, so entries a caller adds to it also appear in
	 * the message.
	 */
	private List<RelatedArtifactAndInfo> _relatedArtifacts = new ArrayList<RelatedArtifactAndInfo>();
	private IStatus _wrappedStatus;
	
	public ConsistencyCheckStatus() { }
	
	public ConsistencyCheckStatus(String nameOfConsistencyCheck) {
		this._nameOfConsistencyCheck = nameOfConsistencyCheck;
	}
	
	public String getNameOfConsistencyCheck() {
		return _nameOfConsistencyCheck;
	}
	
	/**
	 * 
	 * @param severity
	 */
	public void setSeverity(int severity) {
		this._severity = severity;
	}
	
	/**
	 * 
	 * @param uuidOfAffectedArtifact
	 */
	public void setUuidOfAffectedArtifact(String uuidOfAffectedArtifact) {
		this._affectedArtifactUuid = uuidOfAffectedArtifact;
	}
	
	/**
	 * 
	 * @return String uuidOfAffectedArtifact
	 */
	public String getUuidOfAffectedArtifact() {
		return _affectedArtifactUuid;
	}
		
	/**
	 * Fügt eine Artifact Information dem Prüfstatus bei
	 * @param uuid
	 * @param info
	 */
	public void addRelatedArtifacts(String uuid, String info) {
		_relatedArtifacts.add(new RelatedArtifactAndInfo(uuid, info));
	}
	
	/**
	 * Fügt eine Artifact Information dem Prüfstatus bei
	 * @param uuid
	 * @param info
	 * @param uuidInInfo in info enthaltene uuid
	 */
	public void addRelatedArtifacts(String uuid, String info, String uuidInInfo) {
		_relatedArtifacts.add(new RelatedArtifactAndInfo(uuid, info, uuidInInfo));
	}
	
	/**
	 * @return the related artifacts
	 */
	public List<RelatedArtifactAndInfo> getRelatedArtifacts() {
		return _relatedArtifacts;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String severityString;
		// INFO, CANCEL and any value other than 0, WARNING or ERROR print as undefined.
		switch (_severity) {
		case ConsistencyCheckStatus.NULL_VALUE:
			severityString = Messages.getString("ConsistencyCheckStatus.toString.OK"); //$NON-NLS-1$
			break;
		case IStatus.WARNING:
			severityString = Messages.getString("ConsistencyCheckStatus.toString.WARN"); //$NON-NLS-1$
			break;
		case IStatus.ERROR:
			severityString = Messages.getString("ConsistencyCheckStatus.toString.ERROR"); //$NON-NLS-1$
			break;
		default:
			severityString = Messages.getString("ConsistencyCheckStatus.toString.UNDEF"); //$NON-NLS-1$
			break;
		}
   		// The check name is passed as it is, and it is null after the no-argument constructor.
   		sb.append(Messages.getString("ConsistencyCheckStatus.toString.header", _nameOfConsistencyCheck, severityString)); //$NON-NLS-1$
   		
   		if(_affectedArtifactUuid != null) {
   			sb.append(Messages.getString("ConsistencyCheckStatus.toString.affectedArtifact", _affectedArtifactUuid)); //$NON-NLS-1$
   		}
   		
   		if(_description != null) {
	   		sb.append(_description);
	   		// A space separates the description from the related-artifact block only when that
	   		// block follows.
	   		if(_relatedArtifacts.size() > 0) {
	   			sb.append(" "); //$NON-NLS-1$
	   		}
   		}
   		
   		if(_relatedArtifacts.size() > 0) {
   			sb.append(Messages.getString("ConsistencyCheckStatus.toString.relatedArtifactHeader")); //$NON-NLS-1$
   			   			
   			// The counter puts "; " between entries but not after the last one, so three entries
   			// get two separators.
   			int i = 0;
   			for (RelatedArtifactAndInfo ra : _relatedArtifacts) {
   				// Entries without info use the shorter pattern that shows only the uuid.
   				if(ra.getInfo() == null) {
   					sb.append(Messages.getString("ConsistencyCheckStatus.toString.relatedArtifactNoInfo", ra.getUuid())); //$NON-NLS-1$
   				} else {
   					sb.append(Messages.getString("ConsistencyCheckStatus.toString.relatedArtifactWithInfo", ra.getUuid(), ra.getInfo())); //$NON-NLS-1$
   				}
   				i++;
   				if (i < _relatedArtifacts.size()) {
   					sb.append("; "); //$NON-NLS-1$
   				}
   			}
   		}
   		
   		return sb.toString();
	}	

	@Override
	public IStatus[] getChildren() {
		return new IStatus[0];
	}

	@Override
	public int getCode() {
		return 0;
	}

	@Override
	public Throwable getException() {
		return null;
	}
	
	@Override
	public String getMessage() {
		// The message is built from the current fields on each call, so later setter calls change
		// it.
		return this.toString();
	}

	
	/**
	 * 
	 * @return String description
	 */
	public String getDescription() {
		return _description;
	}
	
	/**
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		this._description = description;
	}
	
	@Override
	public String getPlugin() {
		return null;
	}

	@Override
	public int getSeverity() {
		return _severity;
	}

	@Override
	public boolean isMultiStatus() {
		return false;
	}

	@Override
	public boolean isOK() {
		// Only severity 0 counts as OK, so ConsistencyCheckUtil.hasConsistentErrorStatus already
		// reports an error for a WARNING.
		if(_severity == NULL_VALUE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean matches(int severityMask) {
		return false;
	}

	public void setWrappedStatus(IStatus wrappedStatus) {
		this._wrappedStatus = wrappedStatus;
	}
	
	public IStatus getWrappedStatus() {
		return _wrappedStatus;
	}
}
