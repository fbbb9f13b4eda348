package vellavex.mdf.xmisynchronize;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReference;

/**
 * Visitor of a depth-first walk over the composite tree of a model (see
 * {@link MDFIterativeTreeTraversalState}).
 */
public interface IMDFObjectModelTraverseVisitor {

    /**
     * @return false to leave out the artifact with its contents
     */
    public boolean visitArtifact(MDFObject mdfObject);

    /**
     * @return false to leave out the children of the composite reference
     */
    public boolean visitRelation(MDFReference reference);

    /** the walk enters the artifact */
    public void artifactStarted(MDFObject mdfObject);

    /** the walk leaves the artifact, after all its contents */
    public void artifactFinished(MDFObject mdfObject);

    /** the walk enters the children of a composite reference */
    public void compositeRelationStarted(MDFReference reference);

    /** the walk leaves the children of a composite reference */
    public void compositeRelationFinished(MDFReference reference);
}
