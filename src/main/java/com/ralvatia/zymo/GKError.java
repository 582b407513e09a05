/*
 * Lists the error outcomes used across the app, each tied to the string resource that describes it
 * to the user. NONE stands for success. Callers keep a constant and read its message id through
 * getMessageResource.
 */
package com.ralvatia.zymo;

public enum GKError {
	NONE(R.string.success),
	COULD_NOT_AUTHORIZE(R.string.not_authorized),
	COULD_NOT_GET_USER(R.string.could_not_find_user),
	UNKNOWN_ERROR(R.string.unknown_error),
	COULD_NOT_REACH_SERVER(R.string.error_contacting_server),
	COULD_NOT_LOAD_ENCRYPTION_KEY(R.string.error_initializing_encryption),
	PARSE_ERROR(R.string.parse_error),
	OFFLINE(R.string.device_is_offline),
	ABORTED(R.string.request_aborted),
	AUTH_NOT_INITIALIZED(R.string.not_initialized),
	AUTH_NOT_ACTIVATED(R.string.not_activated),
	AUTH_INVALID_ID(R.string.invalid_credentials),
	/**
	 * Shares unknown_error with UNKNOWN_ERROR, so a message resource cannot be traced back to a
	 * single constant.
	 */
	REQUEST_CREATION_FAILED(R.string.unknown_error),
	DND_NOT_SET(R.string.calendar_dnd_failed_to_change),
	DND_NOT_SUPPORTED(R.string.do_not_disturb_not_supported),
	NO_IMAGE_FOR_USER(R.string.user_has_no_image),
	OPERATION_FAILED(R.string.operation_failed),
	PERMISSION_DENIED(R.string.permission_denied),
	NO_LOGO(R.string.logo_not_available),
	END_COMES_BEFORE_BEGIN(R.string.end_comes_before_begin),
	UNKNOWN_HUNTGROUP(R.string.unknown_huntgroup),
	NOT_IMPLEMENTED(R.string.not_implemented),
	USER_NOT_LOGGED_IN(R.string.user_not_logged_in),
	NO_QUEUES(R.string.contact_center_no_queues),
	INVALID_ITEM(R.string.invalid_item),
	NOT_AVAILABLE(R.string.not_available),
	NO_CALLBACK(R.string.no_callback),
	UNKNOWN_QUEUE(R.string.unknown_queue),
	NUMBER_REQUIRED(R.string.number_required),
	INVALID_CALL_COUNT(R.string.invalid_call_count),
	NO_ACTIVE_CALLS(R.string.no_active_calls),
	NO_RINGING_CALLS(R.string.no_ringing_calls),
	VOICEMAIL_DEACTIVATED(R.string.voicemail_deactivated),
	UNAUTHORIZED(R.string.unauthorized),
	INTERNAL_SERVER_ERROR(R.string.internal_server_error),
	MULTIPLE_CHANNELS(R.string.multiple_channels),
	CANCELLED(R.string.cancelled),
	CONFIGURATION_ERROR(R.string.configuration_error),
	TEMPORARILY_UNAVAILABLE(R.string.temporarily_unavailable),
	/**
	 * The comma before the semicolon is legal Java and adds no constant.
	 */
	UNKNOWN_REQUEST(R.string.protocol_error),;


	int message;

	GKError(int message) {
		this.message = message;
	}

	/**
	 * Returns a resource id, not text; resolve it with getString on a Context or Resources.
	 */
	public int getMessageResource() {
		return message;
	}
}
