/*
 * Turns a rich text about to be stored into a RichTextData holding its checksum and local content,
 * or returns null when it must be skipped. readRichTextData calls restoreRichTextFromPlainText
 * when the rich text has no local content but may be rebuilt. That method creates a replacement
 * from the plain text, points the recorded owner attributes at it, replaces the caller's resource
 * list and rekeys the shared owner map from the old UUID to the new one. Callers therefore see
 * richText2OwnersAndAttributeNames and richTextResources changed after a restore.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.uuid.UUIDUtility;

import com.elredor.generalStore.utilities.mofmodel.MDFRichTextUtil;

import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RestoredMDFRichText;

public class RichTextReader implements IRichTextReader{

	private IRichTextResourceBuilder _richTextResourceBuilder;
	
	
	/**
	 * Instances are made only through build, which supplies the builder that
	 * restoreRichTextFromPlainText uses to wrap each restored rich text as a resource.
	 */
	private RichTextReader(IRichTextResourceBuilder richTextResourceBuilder){
		_richTextResourceBuilder=richTextResourceBuilder;
	}
	
	@Override
	public RichTextData readRichTextData(MDFRichText richTextToStore, String richTextUUID, boolean checkForRichTextLoadedFromRepository, boolean keepFileId, Map<String,List<Pair<String,String>>> richText2OwnersAndAttributeNames, List<IRichTextResource> richTextResources, Map<String,MDFRichText> richTextsWithoutContentAndNotLoadFromRepository){
		MDFRichText restoredRichText = null;
	    String newRichTextFileID = null;
		
		String checkSum = richTextToStore.getCheckSum();
        Pair<Long,Map<String,Pair<byte[],Boolean>>> sizeAndContent = MDFRichTextUtil.getLocalContentAndSize(richTextToStore);
        
		// Size zero or missing content means there is no local content. Otherwise this branch is
		// skipped and the result carries a null restored rich text, a null new file id and the
		// original checksum and content.
		if (sizeAndContent.getValue1()==0 || sizeAndContent.getValue2()==null){ 
			// A rich text without content is dropped only when the check is requested and its
			// content was not loaded from the repository; every other content-less rich text is
			// rebuilt from its plain text below.
			if (checkForRichTextLoadedFromRepository && !richTextToStore.wasContentLoadFromReposiotry()){
                Log.trace(Messages.getString("Filetransfer.warning.noLoadedRichTextWithoutContent",richTextUUID) , new Object[0]);
                // The owner list for richTextUUID may be absent; then no owners are logged.
                List<Pair<String,String>> richTextOwnersAndAttributeNames = richText2OwnersAndAttributeNames.get(richTextUUID);
                if (richTextOwnersAndAttributeNames != null){
                    for (Pair<String,String> richTextOwnerAndAttributeName : richTextOwnersAndAttributeNames){
                        Log.warning(Messages.getString("Filetransfer.warning.noLocalRichTextContent2"),new Object[]{richTextOwnerAndAttributeName.getValue1(),richTextOwnerAndAttributeName.getValue2(),richTextUUID,richTextToStore.getFileId()});
                    }
                }
                // The map is optional and keyed by file id, so a later rich text with the same
                // file id replaces an earlier one.
                if(richTextsWithoutContentAndNotLoadFromRepository!=null){
                	richTextsWithoutContentAndNotLoadFromRepository.put(richTextToStore.getFileId(), richTextToStore);
                }
                return null;
            }
			
			// After a restore, the checksum, size and content and the new file id all come from
			// the replacement, so the returned data describes it rather than the empty original.
			RestoredMDFRichText theRestoredRichText=restoreRichTextFromPlainText(richTextToStore, keepFileId,richText2OwnersAndAttributeNames, richTextResources);
			checkSum=theRestoredRichText.getCheckSum();
            sizeAndContent= MDFRichTextUtil.getLocalContentAndSize(theRestoredRichText);
            newRichTextFileID=theRestoredRichText.getNewFileID();
            restoredRichText=theRestoredRichText;
		}

		return new RichTextData(restoredRichText,newRichTextFileID,checkSum,sizeAndContent);
	}

    @Override
    public RestoredMDFRichText restoreRichTextFromPlainText(MDFRichText richTextWithoutLocalContent, boolean keepFileId,Map<String,List<Pair<String,String>>> richText2OwnersAndAttributeNames, List<IRichTextResource> resources){
    	
    	String oldRichTextUUID=richTextWithoutLocalContent.getUUID();
    	String newRichTextFileID=richTextWithoutLocalContent.getFileId();
    	// With keepFileId the replacement reuses the original file id; otherwise it gets a freshly
    	// generated one.
    	if(!keepFileId){
    		 newRichTextFileID=UUIDFactory.generateGUID();	
    	}

        String newUuid = UUIDUtility.createMD5HashUUID(oldRichTextUUID);

        Log.warning(Messages.getString("Filetransfer.warning.restoringRichTextContent_1", oldRichTextUUID),new Object[0]);
        
        MDFOutermostPackage outermost = richTextWithoutLocalContent.getOutermostPackage();

        // create a new richtext from plain text
        String text = richTextWithoutLocalContent.getPlainText() == null ? "" : richTextWithoutLocalContent.getPlainText();
        RestoredMDFRichText restoredRichText = new RestoredMDFRichText(MDFRichTextUtil.createMDFRichTextFromString(text, newUuid, newRichTextFileID));
        restoredRichText.setOutermostPackage(outermost);
        
        // store the file id the restored rich text is written with
        restoredRichText.setNewFileId(newRichTextFileID);
        // if the restored rich text is in use by an attribute, we have to replace it
        if (richText2OwnersAndAttributeNames.containsKey(oldRichTextUUID))
        {
            // if the rich text is in use then set the reference the previously found attributes to the new rich text
            for (Pair<String,String> ownerUuidAndAttributeName: richText2OwnersAndAttributeNames.get(oldRichTextUUID))
            {
                String ownerUUID = ownerUuidAndAttributeName.getValue1();
                String attributeName = ownerUuidAndAttributeName.getValue2();
                // Owners not found in the rich text's outermost package are skipped without a
                // message.
                MDFObject theOwner = outermost.getElementByUUID(ownerUUID);
                if (theOwner != null)
                {
                    theOwner.mdfSetValue(attributeName, restoredRichText);                                      

                }
            }
        }
        else
        {
            // if the rich text is not in use, then simply store it
            restoredRichText.storeMDFRichText();
        }
        
  
        IRichTextResource newRichTextResource= _richTextResourceBuilder.getResource(restoredRichText);
        // The resource is built even when no list is given; a given list is emptied so that
        // afterwards it holds only the restored rich text's resource.
        if(resources!=null){
        	resources.clear();
        	resources.add(newRichTextResource);
        }
        
        // update content map with newly stored rich text regarding new UUID
        List<Pair<String,String>> owner2AttributeName = richText2OwnersAndAttributeNames.get(oldRichTextUUID);
        // Putting the owner list under the new UUID before removing the old key moves the list;
        // when the old UUID had no entry, the new UUID is mapped to null.
        richText2OwnersAndAttributeNames.put(restoredRichText.getUUID(), owner2AttributeName);
        richText2OwnersAndAttributeNames.remove(oldRichTextUUID);
        Log.warning("Restored RichText: {0}|{1}|{2}|{3}",new Object[]{restoredRichText.getUUID(),restoredRichText.getCheckSum(),restoredRichText.getFileId(),restoredRichText.getNewFileID()});
        return restoredRichText;
	}
	
	
	
	public static IRichTextReader build(IRichTextResourceBuilder richTextResourceBuilder){
		return new RichTextReader(richTextResourceBuilder);
	}
}
