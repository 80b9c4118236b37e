/*
 * Exposes calendar permission checks and event insertion into the Android calendar provider to the
 * UTS layer. Permission status requires READ_CALENDAR and WRITE_CALENDAR together, and no function
 * here shows a request dialog, so each reports only the current state. addCalendarEvent validates
 * its strings, converts them to epoch milliseconds, gates on checkAndRequestPermissions, picks a
 * calendar with getDefaultCalendarId, then inserts through the ContentResolver. Each outcome calls
 * success or fail first and then complete with the same object. The ByJs functions adapt
 * JSON-style option objects onto these typed calls.
 */
package uts.sdk.modules.aqCalendar

import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.isNaN

// 常量定义
val UniErrorSubject: String = "aq-calendar"

/**
 * Error codes that addCalendarEvent passes to AddCalendarEventFailImpl: 9010001 when permission is
 * missing, 9010002 for empty or unparseable arguments, 9010003 when the calendar lookup or the
 * insert fails.
 */
val AddCalendarEventErrors: Map<Number, String> = Map(_uA(
    _uA(9010001, "权限被拒绝，无法访问系统日历"),
    _uA(9010002, "参数错误，请检查输入参数"),
    _uA(9010003, "添加日历事件失败")
))

/**
 * Permission names are kept as raw strings, and both must be granted before any operation here
 * proceeds.
 */
val READ_CALENDAR: String = "android.permission.READ_CALENDAR"

val WRITE_CALENDAR: String = "android.permission.WRITE_CALENDAR"

/**
 * 检查日历权限
 */
val checkCalendarPermission: (options: CheckCalendarPermissionOptions) -> Unit = fun(options: CheckCalendarPermissionOptions) {
    // The non-null assertion throws if no uni activity is current, before any callback runs.
    val context = UTSAndroid.getUniActivity()!!

    // 检查 READ_CALENDAR 和 WRITE_CALENDAR 权限
    val hasReadPermission = ContextCompat.checkSelfPermission(
        context,
        READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    val hasWritePermission = ContextCompat.checkSelfPermission(
        context,
        WRITE_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    // Both permissions are required, so read granted with write denied yields "denied".
    val status = if (hasReadPermission && hasWritePermission) "granted" else "denied"
    val res = CheckCalendarPermissionResult(status)
    // fail is never invoked here; a denied status still goes through success and then complete.
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

/**
 * 请求日历权限（仅返回当前授权状态）
 */
val requestCalendarPermission: (options: RequestCalendarPermissionOptions) -> Unit = fun(options: RequestCalendarPermissionOptions) {
    val context = UTSAndroid.getUniActivity()!!

    // 检查权限状态
    val hasReadPermission = ContextCompat.checkSelfPermission(
        context,
        READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    val hasWritePermission = ContextCompat.checkSelfPermission(
        context,
        WRITE_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    if (hasReadPermission && hasWritePermission) {
        val res = RequestCalendarPermissionResult("granted")
        options.success?.invoke(res)
        options.complete?.invoke(res)
        return
    }

    val res = RequestCalendarPermissionResult("denied")
    options.success?.invoke(res)
    options.complete?.invoke(res)
}

/**
 * 添加日历事件
 */
val addCalendarEvent: (options: AddCalendarEventOptions) -> Unit = fun(options: AddCalendarEventOptions) {
    // 验证必要参数
    if (options.title.isEmpty()) {
        // Each validation failure returns before the permission check, so argument errors take
        // precedence over permission errors.
        val fail = AddCalendarEventFailImpl(9010002)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
        return
    }

    if (options.startDate.isEmpty()) {
        val fail = AddCalendarEventFailImpl(9010002)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
        return
    }

    if (options.endDate.isEmpty()) {
        val fail = AddCalendarEventFailImpl(9010002)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
        return
    }

    // 将ISO时间字符串转换为时间戳
    val startTimestamp = isoStringToTimestamp(options.startDate)
    // isoStringToTimestamp returns null for strings Date cannot parse, so a non-empty but
    // malformed date also ends as 9010002 below.
    val endTimestamp = isoStringToTimestamp(options.endDate)

    if (startTimestamp == null || endTimestamp == null) {
        val fail = AddCalendarEventFailImpl(9010002)
        options.fail?.invoke(fail)
        options.complete?.invoke(fail)
        return
    }

    // 检查权限
    checkAndRequestPermissions(fun(hasPermission: Boolean) {
        // The callback runs synchronously inside checkAndRequestPermissions, so the insert happens
        // before addCalendarEvent returns, and return here exits only the callback.
        if (!hasPermission) {
            val fail = AddCalendarEventFailImpl(9010001)
            options.fail?.invoke(fail)
            options.complete?.invoke(fail)
            return
        }

        // 执行添加日历事件的操作
        try {
            // Exceptions from here on, including a failed non-null assertion, are caught below and
            // reported as 9010003.
            val context = UTSAndroid.getUniActivity()!!
            val contentResolver = context.contentResolver

            // 获取默认日历ID
            val calendarId = getDefaultCalendarId(contentResolver)
            // Null means no row with selected = 1 was found, the _ID column was absent or the
            // query threw.
            if (calendarId == null) {
                val fail = AddCalendarEventFailImpl(9010003)
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
                return
            }

            // 构建事件数据
            val eventValues = ContentValues()
            eventValues.put(CalendarContract.Events.TITLE, options.title)
            eventValues.put(CalendarContract.Events.DESCRIPTION, options.notes ?: "")
            eventValues.put(CalendarContract.Events.EVENT_LOCATION, options.location)
            eventValues.put(CalendarContract.Events.DTSTART, startTimestamp)
            eventValues.put(CalendarContract.Events.DTEND, endTimestamp)
            // The timezone is fixed regardless of the device setting; DTSTART and DTEND hold epoch
            // milliseconds.
            eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai")
            // The event is marked as having no alarm and no reminder rows are inserted.
            eventValues.put(CalendarContract.Events.HAS_ALARM, 0)
            eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId)

            // 插入事件
            val uri = contentResolver.insert(Uri.parse("content://com.android.calendar/events"), eventValues)
            if (uri != null) {
                // The last path segment of the returned URI is the new row id; when it is absent,
                // success still fires with only true.
                val segment = uri.lastPathSegment
                val res = if (segment != null) AddCalendarEventResult(true, segment) else AddCalendarEventResult(true)
                options.success?.invoke(res)
                options.complete?.invoke(res)
            } else {
                val fail = AddCalendarEventFailImpl(9010003)
                options.fail?.invoke(fail)
                options.complete?.invoke(fail)
            }
        } catch (e: Throwable) {
            // Any Throwable, including one raised by the provider, maps to 9010003 rather than to
            // the permission code.
            console.error("添加日历事件异常:", e)
            val fail = AddCalendarEventFailImpl(9010003)
            options.fail?.invoke(fail)
            options.complete?.invoke(fail)
        }
    })
}

/**
 * 获取默认日历ID
 */
fun getDefaultCalendarId(resolver: ContentResolver): Long? {
    try {
        // Only calendars flagged as selected qualify, and the first row returned is used with no
        // ordering requested.
        val selection = "selected = 1"
        val cursor = resolver.query(
            Uri.parse("content://com.android.calendar/calendars"),
            null,
            selection,
            null,
            null
        )

        // use closes the cursor on every path, including the early return; a null cursor falls
        // through to null.
        cursor?.use {
            if (it.moveToFirst()) {
                val idIndex = it.getColumnIndex(CalendarContract.Calendars._ID)
                if (idIndex >= 0) {
                    return it.getLong(idIndex)
                }
            }
        }

        return null
    } catch (error: Throwable) {
        console.error("获取默认日历ID失败:", error)
        return null
    }
}

/**
 * ISO时间字符串转时间戳
 */
fun isoStringToTimestamp(isoString: String): Long? {
    try {
        // Parsing is delegated to the UTS Date constructor; an invalid result shows up as a NaN
        // time, and any exception also becomes null.
        val date = Date(isoString)
        if (isNaN(date.getTime())) {
            return null
        }
        return date.getTime() as Long
    } catch (error: Throwable) {
        console.error("时间转换失败:", error)
        return null
    }
}

/**
 * 检查日历读写权限
 */
fun checkAndRequestPermissions(callback: (Boolean) -> Unit) {
    // Only checks and never requests: the callback gets true when both permissions are granted and
    // false otherwise, once and synchronously.
    val context = UTSAndroid.getUniActivity()!!

    // 检查 READ_CALENDAR 和 WRITE_CALENDAR 权限
    val hasReadPermission = ContextCompat.checkSelfPermission(
        context,
        READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    val hasWritePermission = ContextCompat.checkSelfPermission(
        context,
        WRITE_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

    if (hasReadPermission && hasWritePermission) {
        callback(true)
        return
    }

    // 未授权时不发起请求，直接回调 false
    callback(false)
}

// JSON版本的导出函数
fun checkCalendarPermissionByJs(options: CheckCalendarPermissionOptionsJSONObject) {
    // Each adapter lambda reads the matching JSON callback when invoked and skips it when null;
    // fail is wired even though the wrapped function never calls it.
    checkCalendarPermission(CheckCalendarPermissionOptions(
        fun(res) {
            val successCallback = options.success
            successCallback?.invoke(res)
        },
        fun(err) {
            val errorCallback = options.fail
            errorCallback?.invoke(err)
        },
        fun(res) {
            val completeCallback = options.complete
            completeCallback?.invoke(res)
        }
    ))
}

fun requestCalendarPermissionByJs(options: RequestCalendarPermissionOptionsJSONObject) {
    requestCalendarPermission(RequestCalendarPermissionOptions(
        fun(res) {
            val successCallback = options.success
            successCallback?.invoke(res)
        },
        fun(err) {
            val errorCallback = options.fail
            errorCallback?.invoke(err)
        },
        fun(res) {
            val completeCallback = options.complete
            completeCallback?.invoke(res)
        }
    ))
}

fun addCalendarEventByJs(options: AddCalendarEventOptionsJSONObject) {
    // The string fields pass straight through, so the validation and error codes of
    // addCalendarEvent apply unchanged.
    addCalendarEvent(AddCalendarEventOptions(
        options.title,
        options.startDate,
        options.endDate,
        options.location,
        options.notes,
        fun(res) {
            val successCallback = options.success
            successCallback?.invoke(res)
        },
        fun(err) {
            val errorCallback = options.fail
            errorCallback?.invoke(err)
        },
        fun(res) {
            val completeCallback = options.complete
            completeCallback?.invoke(res)
        }
    ))
}
