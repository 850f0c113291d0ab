/*
 * Stand-in (stubs/) for IronSource's com.ironsource.mediationsdk.logger.IronSourceError, whose SDK
 * is not served here: an error code and message.
 */
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String)
