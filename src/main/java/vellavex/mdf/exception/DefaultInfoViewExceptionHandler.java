/*
 * Reports throwables that carry info-view data. Registered as an OSGi component, it accepts only
 * IInfoDataProvidingException instances and posts each one's description and detail cells to the
 * bound IMDFInfoService at ERROR level. The service arrives through a mandatory dynamic reference.
 * Its bind and unbind methods write a shared AtomicReference, which handleThrowable reads.
 */
package vellavex.mdf.exception;

import vellavex.log.handler.AbstractThrowableHandler;
import vellavex.log.handler.IThrowableHandler;
import vellavex.mdf.IMDFInfoService;
import vellavex.obfuscate.annotation.Keep;
import vellavex.obfuscate.annotation.KeepPublicProtectedClassMembers;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import vi.info.model.IDetailCell;
import vi.info.model.IInfoDataProvidingException;
import vi.info.model.LogLevel;

@KeepPublicProtectedClassMembers
@Component
@Keep
public class DefaultInfoViewExceptionHandler extends AbstractThrowableHandler implements IThrowableHandler {

	public boolean canHandleThrowable(Throwable throwable) {
		// accept the IInfoDataProvidingExceptions
		if (throwable instanceof IInfoDataProvidingException) {
			return true;
		}
		return false;
	}

	public void handleThrowable(Throwable throwable) {
		// Repeats the type check so the cast below cannot fail when this is called without
		// canHandleThrowable first.
		if (!(throwable instanceof IInfoDataProvidingException)) {
			return;
		}

		IInfoDataProvidingException infoDataProvider = (IInfoDataProvidingException) throwable;
		String description = infoDataProvider.getDescription();
		Collection<IDetailCell> detailCells = infoDataProvider.getDetailCells();

		// Under a mandatory reference the component is active only while an IMDFInfoService is
		// bound, so this normally yields the current instance.
		IMDFInfoService infoViewService = _mdfInfoService.get();
		String columnTitle = Messages.getString("DefaultInfoViewExceptionHandler.defaultColumnTitle"); //$NON-NLS-1$
		infoViewService.postIntoInfoViewWithObject(description, columnTitle, detailCells, LogLevel.ERROR);

	}

	private AtomicReference<IMDFInfoService> _mdfInfoService = new AtomicReference<>();

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.DYNAMIC)
	public void bindIMDFInfoService(IMDFInfoService mdfInfoService) {
		_mdfInfoService.set(mdfInfoService);
	}

	public void unbindIMDFInfoService(IMDFInfoService mdfInfoService) {
		// Clears the slot only if it still holds the departing service, so a replacement that was
		// bound first stays in place.
		this._mdfInfoService.compareAndSet(mdfInfoService, null);
	}

}
