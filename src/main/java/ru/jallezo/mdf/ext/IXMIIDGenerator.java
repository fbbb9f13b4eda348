/*
 * Declares one operation that produces an XMI id string, leaving the generation scheme entirely to
 * implementers.
 */
package ru.jallezo.mdf.ext;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.KeepSecretFromPublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;

@PublishedApi(ChangePolicy.CLASS_DEPENDENCY)
public interface IXMIIDGenerator {

	@KeepSecretFromPublishedApi
	public String generateXmiId();
}
