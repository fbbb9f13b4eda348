/*
 * Listener contract for feature events with three callbacks: property change, removal and
 * creation. The published-API annotation forbids changes, and the stubs and adapters here
 * implement exactly these three methods.
 */
package ru.jallezo.mdf.ext.event;

import com.vector.cfg.util.annotations.publishedApi.ChangePolicy;
import com.vector.cfg.util.annotations.publishedApi.PublishedApi;
import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import java.util.EventListener;

@PublishedApi(ChangePolicy.CHANGES_FORBIDDEN)
public interface MDFFeatureListener extends EventListener {

	@PublishedMethod
		void propertyChanged(MDFFeatureEvent evt);

	@PublishedMethod
		void removed(MDFFeatureEvent e);

	@PublishedMethod
		void created(MDFFeatureEvent e);

}
