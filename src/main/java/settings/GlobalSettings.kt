/*
 * An empty settings class, passed as an argument to invokeMap.
 */
package settings

class GlobalSettings
