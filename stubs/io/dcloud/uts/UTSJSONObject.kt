// Stand-in for the uni-app runtime, which no registry serves: the base class of the options objects the JS bridge builds.
package io.dcloud.uts

open class UTSJSONObject : UTSObject()
