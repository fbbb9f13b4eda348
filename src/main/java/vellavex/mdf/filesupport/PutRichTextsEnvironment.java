/*
 * Carries the state for one rich-text storing pass: the collection of rich texts to store, two
 * flags, an outermost package and a nested map of restored rich texts. The setters return the
 * instance so calls can be chained. The getters hand out the held objects themselves, not copies.
 */
package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.richtext.StorableRichText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.RestoredRichTextData;

public class PutRichTextsEnvironment {

    private Collection<StorableRichText> _toStore;
    private boolean _isModelInit;
    private boolean _keepFileId;

    private Map<String,Map<String,RestoredRichTextData>> _fromPlainTextRestoredRichTexts;

    private MDFOutermostPackage _outermostPackage;

    public PutRichTextsEnvironment(Collection<StorableRichText> toStore){
        _toStore=toStore;
        _isModelInit=false;
        _keepFileId=false;
        // Only this map is created here. The outermost package stays null until
        // setOutermostPackage is called, and the map has no setter, so entries are added through
        // the reference the getter returns.
        _fromPlainTextRestoredRichTexts=new HashMap<String,Map<String,RestoredRichTextData>>();
    }

    public Collection<StorableRichText> getToStore(){
        return _toStore;
    }

    public boolean isModelInit(){
        return _isModelInit;
    }

    public PutRichTextsEnvironment setModelInit(boolean isModelInit){
        _isModelInit=isModelInit;
        return this;
    }

    public PutRichTextsEnvironment setKeepFileId(boolean keepFileId){
        _keepFileId=keepFileId;
        return this;
    }

    public boolean isKeepFileId(){
        return _keepFileId;
    }

    public Map<String,Map<String,RestoredRichTextData>> getFromPlainTextRestoredRichTexts(){
        return _fromPlainTextRestoredRichTexts;
    }

    public PutRichTextsEnvironment setOutermostPackage(MDFOutermostPackage outermostPackage){
        _outermostPackage=outermostPackage;
        return this;
    }

    public MDFOutermostPackage getOutermostPackage(){
        return _outermostPackage;
    }

    /**
     * Starts with an empty, modifiable list and both flags false.
     */
    public static PutRichTextsEnvironment buildEmpty(){
        return new PutRichTextsEnvironment(new ArrayList<StorableRichText>());
    }
}
