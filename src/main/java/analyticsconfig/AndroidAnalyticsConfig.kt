/*
 * Gives the Android SDK settings type a second name in this package.
 */
package analyticsconfig

typealias AndroidAnalyticsConfig = config.AndroidSdkConfig
