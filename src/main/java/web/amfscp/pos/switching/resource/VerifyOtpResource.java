/*
 * Verifies the six-digit OTP for a switching or redirection form and submits it, answering with a
 * JSON success URL or an error. It joins the digit fields, stamps the submit time and builds a
 * ticket number from the work type and that time. It then saves the dto to the portlet session and
 * runs verification and submission on a worker thread. The request thread waits at most
 * RESPONSE_TIMEOUT minutes and judges the outcome from the dto reloaded from the session. On
 * success it updates the draft status of an existing draft.
 */
package web.amfscp.pos.switching.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.enums.POSTransactionEnum;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.pos.switching.constants.PosSwitchingConstant;
import web.amfscp.pos.switching.dto.SwitchingDto;
import web.amfscp.pos.switching.enums.AllocationTypeEnum;
import web.amfscp.pos.switching.exception.SwitchingException;
import web.amfscp.pos.switching.util.SwitchingFormUtil;
import web.amfscp.pos.switching.util.SwitchingUtil;

/**
 * Registered for the switching portlet under command "/verifyOtp".
 */
@Component(immediate = true, property = { "javax.portlet.name=amfscp_pos_switching_web_portlet",
		"mvc.command.name=/verifyOtp" }, service = MVCResourceCommand.class)
public class VerifyOtpResource implements MVCResourceCommand {
	
	private static Log log = LogFactoryUtil.getLog(VerifyOtpResource.class);
	
	//in minutes
	private static final long RESPONSE_TIMEOUT = 1L;

	// As in the step-two resource, it returns false after success and true after a handled
	// exception.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();

		try {
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			//check session & throw 421 if fail
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			
			PortletSession psession = resourceRequest.getPortletSession();
			SwitchingDto dto = SwitchingFormUtil.checkSession(psession);
			
			// Missing boxes read as "", so the joined code is shorter. For example,
			// "1","2","","4","5","6" gives "12456".
			String otpCode1 = ParamUtil.getString(resourceRequest, "otpCode1");
			String otpCode2 = ParamUtil.getString(resourceRequest, "otpCode2");
			String otpCode3 = ParamUtil.getString(resourceRequest, "otpCode3");
			String otpCode4 = ParamUtil.getString(resourceRequest, "otpCode4");
			String otpCode5 = ParamUtil.getString(resourceRequest, "otpCode5");
			String otpCode6 = ParamUtil.getString(resourceRequest, "otpCode6");
			String otpCode = otpCode1.concat(otpCode2).concat(otpCode3).concat(otpCode4).concat(otpCode5).concat(otpCode6);
			
			dto.setOtpCode(otpCode);
			// The submit date is set first so the ticket number below uses the same instant.
			dto.setSubmitedDate(new Date());
			
			String workType = "";
			if(dto.getAllocationType().equalsIgnoreCase(AllocationTypeEnum.SWITCHING.getKey())) {
				workType = POSTransactionEnum.SWITCHING.getWorkType();
			}else if(dto.getAllocationType().equalsIgnoreCase(AllocationTypeEnum.REDIRECTION.getKey())) {				
				workType = POSTransactionEnum.REDIRECTION.getWorkType();
			}else {
				workType = POSTransactionEnum.SWITCHING_REDIRECTION.getWorkType();
			}
			
			// The ticket number is the work type followed by a 17-digit timestamp down to
			// milliseconds.
			String submitedNo = SwitchingUtil.formatDate(dto.getSubmitedDate(), "yyyyMMddHHmmssSSS", null);			
			dto.setTicketNo(workType.concat(submitedNo));

			SwitchingFormUtil.generateAndSaveDipcad(resourceRequest, psession, dto);
			
			// The dto is stored before the background call, because the outcome is later read back
			// from the session.
			psession.setAttribute("posSwitchingForm", dto,PortletSession.APPLICATION_SCOPE);

			// This call throws on any failed outcome, so the lines after it run only once
			// verification and submission are accepted.
			callVerifyOtpAndSubmitSwitching(
					resourceRequest, 
					psession, 
					dto, 
					locale);

			// The draft status changes only for a saved draft (id above 0) whose success flag is
			// true.
			if (dto.getSwitchingId() > 0) {
				if (dto.getIsSuccess()) {
					SwitchingFormUtil.updateDraftStatus(resourceRequest, dto, dto.getSwitchingId());					
				}
			}

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			String nextURL = SwitchingUtil.getSuccessUrl(resourceRequest);
			jsonResponse.put("url", nextURL);
			
			pw.println(jsonResponse.toString());			
		} catch (Exception e) {
			log.error("Error while verify otp Switching: " + e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			if (e instanceof SecurityCheckException) {
				// this exception returns code 421
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", e.getMessage());
			} else if(e instanceof SwitchingException) {
				String errorMessage = SwitchingUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("code", PosSwitchingConstant.SC_SESSION_LOST);
				jsonResponse.put("errorMessage", errorMessage);
				if (Validator.isNotNull(e.getMessage())) {
					SwitchingUtil.sendErrorToSession(resourceRequest, e.getMessage());
				}
			}else if (e instanceof CommonException) {
				// get message from language key
				String errorMessage = SwitchingUtil.getMessage(e.getMessage(), null, locale);
				jsonResponse.put("errorMessage", errorMessage);
			} else {
				String errorMessage = "failed-verify-otp";
				jsonResponse.put("errorMessage", SwitchingUtil.getMessage(errorMessage, null, locale));
				SessionErrors.add(resourceRequest, errorMessage);
			}
			
			pw.println(jsonResponse.toString());
			
			return true;
		} finally {
			pw.flush();
			pw.close();
		}

		return false;
	}
	
	//run verify & submit service in a background thread, waiting at most RESPONSE_TIMEOUT minutes
	private void callVerifyOtpAndSubmitSwitching(PortletRequest request, PortletSession psession,SwitchingDto dto, Locale locale) throws Exception{
		// Each call uses its own single-thread executor and a latch of one. The task counts the
		// latch down when it ends, or the caller does on timeout, so the await below returns
		// either way.
		ExecutorService executor = Executors.newSingleThreadExecutor(); 
		CountDownLatch latch = new CountDownLatch(1);
		FutureTask ft = new FutureTask(request, psession, dto, locale, latch);
		boolean isTimeout = false;
			
		Future<?> future = executor.submit(ft);
		try {
			// On timeout the task is cancelled with interruption, and the caller releases the
			// latch itself instead of waiting for the task.
			future.get(RESPONSE_TIMEOUT, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			log.info("interrupt verifyOtp & submitSwitching service call");
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		} finally {
			executor.shutdownNow();
		} 
		
		// After a timeout the latch is already at zero, so this returns at once even if the worker
		// is still running.
		latch.await();
		
		log.info("calling verifyOtp & submitSwitching done");
		dto = SwitchingFormUtil.checkSession(psession);
		String msgKey = "";
		// Not verified throws "failed-verify-otp". Verified but unsuccessful throws a
		// CommonException with the task's message or "failed-submit-switching". Verified and
		// successful but unfinished throws on timeout or rethrows the task's exception.
		if(dto.getVerified() != null && dto.getVerified()) {
			if(dto.getIsSuccess() != null && dto.getIsSuccess()) {
				if(!ft.getIsDone()) {
					if(isTimeout) {
						msgKey = "failed-verify-otp";
						throw new Exception(msgKey);						
					}else {
						if(ft.getException() != null) {
							throw ft.getException();
						}
					}
				}
			}else {
				if(ft.getException() != null) {
					throw new CommonException(ft.getException().getMessage());
				}else {
					msgKey = "failed-submit-switching";
					throw new CommonException(msgKey);
				}				
			}			
		}else {			
			msgKey = "failed-verify-otp";
			throw new Exception(msgKey);
		}		
	}

	// Carries the request, session and dto into the worker thread. The volatile isDone and
	// exception fields let the caller read the result after the wait.
	class FutureTask implements Runnable {

		private PortletRequest request;
		private PortletSession psession;
		private SwitchingDto dto;
		private Locale locale;
		private CountDownLatch latch;
		private volatile Boolean  isDone = false;
		private volatile Exception exception = null;
		
		public FutureTask(PortletRequest request, PortletSession psession,SwitchingDto dto, Locale locale, CountDownLatch latch) {
			this.request = request;			
			this.psession = psession;
			this.dto = dto;
			this.locale = locale;
			this.latch = latch;
		}

		public Boolean getIsDone() {
			return isDone;
		}

		public Exception getException() {
			return exception;
		}
		
		@Override
		public void run() {
			try {			
				log.info("calling verifyOtp & submitSwitching service start");
				// ServiceContextThreadLocal is per thread, so the worker builds and pushes its own
				// context from the request.
				ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				
				// An OTP already marked verified is not checked again, and the task goes straight
				// to submission.
				if(dto.getVerified() == null || !dto.getVerified()) {
					SwitchingFormUtil.verifyOtp(request, psession, dto, locale);
				}
				// a call cancelled at the timeout submits nothing
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("verifyOtp & submitSwitching service call timed out");
				}
				
				SwitchingFormUtil.submitSwitching(request, psession, dto, false, locale);	
				
				// isDone becomes true only after submitSwitching returns without throwing.
				isDone = true;
				log.info("calling verifyOtp & submitSwitching service end");
			} catch (Exception e) {	
				log.error("Error while calling verifyOtp & submitSwitching service: "+e.getMessage(), e);
				// The caught exception is kept for the caller, and the worker's interrupt flag is
				// then set.
				exception = e;
				Thread.currentThread().interrupt();
			}
			// This runs after both normal completion and a caught exception, releasing the
			// caller's latch.await.
			latch.countDown();
		}
		
	}
	
}
