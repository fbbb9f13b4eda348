package ru.jallezo.mdf.ext;

import vellavex.mdf.filesupport.IMDFResource;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Interface for file-specific extensions. The most important task of this interface is to access the name of the physical
 * file that is stored in the repository.
 * 
 * 
 */
@PublishedApi(ChangePolicy.ADDITIONS_ALLOWED)
public interface MDFFile extends MDFObject
{

	/**
	 * Returns the IMDFResource handle associated with this MDFFile. If no IMDFResource is associated with the file,
	 * the returned handle is invalid (i.e {@linkplain IMDFResource#isValid()} returns false).
	 * 
	 * @return the IMDFResource handle associated with this MDFFile
	 */
	@PublishedMethod
	IMDFResource getFile();

	@KeepSecretFromPublishedApi
	public List<MDFFileExtension> mdfGetFileExtensions();

	/**
	 * Each setter in this group takes a sender alongside the value, while the getters take none.
	 */
	@KeepSecretFromPublishedApi
	public void mdfSetFileID(String fileID, Object sender);

	@KeepSecretFromPublishedApi
	public String mdfGetFileID();

	@KeepSecretFromPublishedApi
	public void mdfSetOrigFileName(String origFileName, Object sender);

	@KeepSecretFromPublishedApi
	public String mdfGetOrigFileName();

	/**
	 * The size is a primitive long here, so it has no null for an unknown size. MDFFile2 adds
	 * boxed Long variants.
	 */
	@KeepSecretFromPublishedApi
	public void mdfSetFileSize(long size, Object sender);

	@KeepSecretFromPublishedApi
	public long mdfGetFileSize();

	@KeepSecretFromPublishedApi
	public void mdfSetFileCreationTime(Date date, Object sender);

	@KeepSecretFromPublishedApi
	public Date mdfGetFileCreationTime();

	@KeepSecretFromPublishedApi
	public void mdfSetFileLastModificationTime(Date date, Object sender);

	@KeepSecretFromPublishedApi
	public Date mdfGetFileLastModificationTime();

	@KeepSecretFromPublishedApi
	public void mdfSetCheckSum(String checkSum, Object sender);

	@KeepSecretFromPublishedApi
	public String mdfGetCheckSum();

	@KeepSecretFromPublishedApi
	public IStatus mdfReattachFile(File file);

	@KeepSecretFromPublishedApi
	public IStatus mdfReattachFile(File file, String oldFileID);

	@KeepSecretFromPublishedApi
	public boolean isInTransfer();

	/**
	 * The transfer and newer-version setters and resetters return boolean rather than void, so
	 * callers can act on the result.
	 */
	@KeepSecretFromPublishedApi
	public boolean setInTransfer();

	@KeepSecretFromPublishedApi
	public boolean resetInTransfer();

	@KeepSecretFromPublishedApi
	public boolean hasNewerVersion();

	/**
	 * The setter is named setHasNewVersion, but the getter and reset use "Newer", so search for
	 * both when tracing this flag.
	 */
	@KeepSecretFromPublishedApi
	public boolean setHasNewVersion();

	@KeepSecretFromPublishedApi
	public boolean resetHasNewerVersion();
	
	/**
	 * Move this file after a UUID change
	 * 
	 * @param uuidMap
	 * 
	 * @return {@code true} if the file was moved successfully
	 */
	@KeepSecretFromPublishedApi
	public boolean moveFileOnUUIDChange(Map<String, String> uuidMap);

	// wrapper for file - tables
	public static final class MDFFileExtension
	{
		/**
		 * These fields are assigned only in the constructor and have no setters, so an instance
		 * never changes after construction.
		 */
		private String _extension;
		private String _mimeType;

		public MDFFileExtension(String extension, String mimeType)
		{
			_extension = extension;
			_mimeType = mimeType;
		}

		public String getExtension()
		{
			return _extension;
		}

		public String getMimeType()
		{
			return _mimeType;
		}
	}

}
