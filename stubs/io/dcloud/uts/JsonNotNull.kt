// Stand-in for the uni-app runtime, which no registry serves: marks a field that JSON must supply.
package io.dcloud.uts

annotation class JsonNotNull
