/*
 * Exposes the analytics SdkConfig type under the sdkconfig package name.
 */
package sdkconfig

typealias SdkConfig = app.analytics.SdkConfig
