package vellavex.mdf.consistencychecks;

import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Interface für Konsistenzprüfungen eines Modells
 */
@Keep
@KeepPublicProtectedClassMembers
public interface IModelConsistencyCheck {

	/**
	 * Prüft ein Modell auf Konsistenz
	 * @return Ergebnis der Prüfung
	 */
	IStatus checkConsistency(MDFOutermostPackage model);
	
	/**
	 * Liefert die Konsistenzprüfungskategorie
	 */
	ConsistencyCheckTypeEnum getType();
	
}
