package com.gardedor.ws.fdbc.database

import com.gardedor.api.fdbc.DurationRange
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * This is the main class for setting up filtering options, when using the Database Query API. Unless stated otherwise,
 * all the options should be used at-most once, or it will throw an exception.
 */
class QueryOptions {
    companion object {
        const val OPT_RESPONSE_RECORDS_WITH_PARAMS = 0x00000001
        const val OPT_JOIN_MASTER_WITH_PUSHED_FILTERS_DEEP = 0x00000002
        const val OPT_EXCEPTION_ID = 0x00000004
        const val OPT_CAUSE_EXCEPTION = 0x00000100
        const val OPT_PARAM_INDEX_QUERY_VALUE = 0x00000020
        const val OPT_PARAM_INDEX_QUERY_KEY = 0x00000200
        const val OPT_CLASS_ID = 0x00000040
        const val OPT_CLASS_FULL_NAME = 0x00000008
        const val OPT_METHOD_ID = 0x00000080
        const val OPT_METHOD_FULL_NAME = 0x00000010
    }

    /**
     * Bit set of the selected query options.
     */
    var options: Int = 0
        private set

    /**
     * This is the total known size of the encoded buffer. We calculate it here, as to avoid recalculation during
     * encoding.
     */
    private var encodedSize: Int = 16

    /**
     * The encoded pattern for the name of the class that instantiated the method. Queries can specify either class Id
     * or class name. Not both.
     */
    private var className: ByteBuffer? = null

    /**
     * The encoded pattern for the full name of the executed method. Queries can specify either the methodId or
     * methodName. Not both.
     */
    private var methodName: ByteBuffer? = null

    /**
     * The encoded pattern for the value of the parameter on which query will be performed.
     */
    private var paramValue: ByteBuffer? = null

    /**
     * The encoded exact key of the parameter on which query will be performed. Parameters are key-value pairs.
     */
    private var paramKey: ByteBuffer? = null

    /**
     * The exception id to filter records by.
     */
    var exceptionId: Int = 0
        private set

    /**
     * Duration range for the queried records.
     */
    var durationFrom: Int = 0
        private set
    var durationTo: Int = 0
        private set

    /**
     * The maximum records to pull
     */
    var maxRecords: Int = 0

    var classId: Int = 0
        private set
    var methodId: Int = 0
        private set

    /**
     * Infix `and` binds tighter than `!=`, so this reads as (options and OPT_EXCEPTION_ID) != 0,
     * as do the two checks below.
     */
    fun isOptionExceptionSet(): Boolean = options and OPT_EXCEPTION_ID != 0
    fun isCauseExceptionSet(): Boolean = options and OPT_CAUSE_EXCEPTION != 0
    fun isResponseWithParametersSet(): Boolean = options and OPT_RESPONSE_RECORDS_WITH_PARAMS != 0

    /**
     * Should response Records contain method parameters.
     */
    fun setResponseWithParamsOption() {
        options = options or OPT_RESPONSE_RECORDS_WITH_PARAMS
    }

    /**
     * Enables deep search. A parameter key or parameter value option must have been added before.
     */
    fun setDeepSearchOption() {
        // Order matters: addParamKeyOption or addParamValueOption must be called first, or check
        // throws IllegalStateException.
        check(options and (OPT_PARAM_INDEX_QUERY_KEY or OPT_PARAM_INDEX_QUERY_VALUE) != 0)
        options = options or OPT_JOIN_MASTER_WITH_PUSHED_FILTERS_DEEP
    }

    fun setDuration(dur: DurationRange) {
        durationFrom = dur.from
        durationTo = dur.to
    }

    /**
     * A class id and a class name pattern are mutually exclusive, and each may be set once; a
     * second call or a conflicting one throws IllegalStateException.
     */
    fun addClassIdOption(classId: Int) {
        check(options and OPT_CLASS_ID == 0)
        check(options and OPT_CLASS_FULL_NAME == 0)
        options = options or OPT_CLASS_ID
        this.classId = classId
        encodedSize += 4
    }

    fun addMethodIdOption(methodId: Int) {
        check(options and OPT_METHOD_ID == 0)
        check(options and OPT_METHOD_FULL_NAME == 0)
        options = options or OPT_METHOD_ID
        this.methodId = methodId
        encodedSize += 4
    }

    /**
     * Without onlyCauseExceptions, exceptionId may stay 0.
     */
    fun addExceptionIdOption(exceptionId: Int = 0, onlyCauseExceptions: Boolean = false) {
        check(options and OPT_EXCEPTION_ID == 0)
        // Restricting to cause exceptions requires a nonzero exceptionId.
        check(!onlyCauseExceptions || exceptionId != 0)
        options = options or OPT_EXCEPTION_ID
        if (onlyCauseExceptions)
            options = options or OPT_CAUSE_EXCEPTION
        this.exceptionId = exceptionId
        encodedSize += 4
    }

    /**
     * This option works in concert with [addParamKeyOption].
     */
    fun addParamValueOption(paramPattern: QueryString) {
        check(options and OPT_PARAM_INDEX_QUERY_VALUE == 0)
        options = options or OPT_PARAM_INDEX_QUERY_VALUE
        val b = paramPattern.encode()
        paramValue = b
        // Adds the whole encoded pattern length, 4 header bytes plus the pattern bytes, to the
        // precomputed buffer size.
        encodedSize += b.capacity()
    }

    fun addParamKeyOption(paramPattern: String) {
        check(options and OPT_PARAM_INDEX_QUERY_KEY == 0)
        options = options or OPT_PARAM_INDEX_QUERY_KEY
        // The key is always matched exactly, whatever pattern type the value uses.
        val kq = QueryString(paramPattern, QueryString.PATTERN.EXACT)
        val b = kq.encode()
        paramKey = b
        encodedSize += b.capacity()
    }

    fun addClassNameOption(classNamePattern: QueryString) {
        check(options and OPT_CLASS_FULL_NAME == 0)
        check(options and OPT_CLASS_ID == 0)
        options = options or OPT_CLASS_FULL_NAME
        val b = classNamePattern.encode()
        className = b
        encodedSize += b.capacity()
    }

    fun addMethodNameOption(methodNamePattern: QueryString) {
        check(options and OPT_METHOD_FULL_NAME == 0)
        check(options and OPT_METHOD_ID == 0)
        options = options or OPT_METHOD_FULL_NAME
        val b = methodNamePattern.encode()
        methodName = b
        encodedSize += b.capacity()
    }

    init {
        // Runs after the property initializers above, so the unbounded range overwrites the zero
        // defaults.
        this.setDuration(DurationRange.UNBOUNDED) // default unbounded
    }

    fun encode(): ByteBuffer {
        // encodedSize starts at 16 for the four fixed ints. For example, a class id plus the
        // method name "foo" gives 16 + 4 + (4 + 3) = 27 bytes.
        return ByteBuffer.allocate(encodedSize)
                .apply {
                    order(ByteOrder.BIG_ENDIAN)
                    putInt(options)
                    putInt(durationFrom)
                    putInt(durationTo)
                    putInt(maxRecords)

                    // The optional ints follow in the fixed order class id, method id, exception
                    // id. The option bits tell the reader which ones are present.
                    if (options and OPT_CLASS_ID != 0)
                        putInt(classId)

                    if (options and OPT_METHOD_ID != 0)
                        putInt(methodId)

                    if (options and OPT_EXCEPTION_ID != 0)
                        putInt(exceptionId)

                    // The variable-length patterns come last, in the order class, method, param
                    // key, param value.
                    className?.let { put(it) }
                    methodName?.let { put(it) }
                    paramKey?.let { put(it) }
                    paramValue?.let { put(it) }

                    // The position goes back to 0 so the caller reads from the start of the
                    // buffer.
                    rewind()
                }
    }
}
