// Stand-in for the uni-app runtime, which no registry serves: the error object handed to fail callbacks.
package io.dcloud.uniapp

interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}
