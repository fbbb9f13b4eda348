/*
 * Mutable options for a conversion run: whether objects are tagged as recreated locally and a
 * number string for inferred identity.
 */
package vellavex.mdf.mdfdeltamodel;

public class ConvertEnvironment {

    private boolean _tagAsRecreatedLocally = false;
    /**
     * Stays null until set; no value is derived when it is missing.
     */
    private String _pvSuccNumberForInferredIdentity = null;

    public ConvertEnvironment () {}

    public boolean isTagAsRecreatedLocally () {
        return _tagAsRecreatedLocally;
    }

    public void setTagAsRecreatedLocally ( boolean tagAsRecreatedLocally ) {
        this._tagAsRecreatedLocally = tagAsRecreatedLocally;
    }

    public String getPvSuccNumberForInferredIdentity () {
        return _pvSuccNumberForInferredIdentity;
    }

    public void setPvSuccNumberForInferredIdentity ( String pvSuccNumberForInferredIdentity ) {
        this._pvSuccNumberForInferredIdentity = pvSuccNumberForInferredIdentity;
    }
}
