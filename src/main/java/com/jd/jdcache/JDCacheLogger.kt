package com.jd.jdcache

/**
 * Logging sink with debug, error and warning levels. Each level has the same four overloads: tag
 * and message, tag, message and throwable, message only, and tag with throwable.
 */
interface JDCacheLogger {

    /**
     * Debug log.
     *
     * @param tag tag info.
     * @param msg log info.
     */
    fun d(tag: String, msg: String)

    /**
     * Debug log.
     *
     * @param tag tag info.
     * @param msg log info.
     * @param t   exception.
     */
    fun d(tag: String, msg: String, t: Throwable)

    /**
     * Debug log.
     *
     * @param msg log info.
     */
    fun d(msg: String)

    /**
     * Debug log.
     *
     * @param tag tag info.
     * @param t   exception.
     */
    fun d(tag: String, t: Throwable)

    /**
     * Error log.
     *
     * @param tag tag info.
     * @param msg log info.
     */
    fun e(tag: String, msg: String)

    /**
     * Error log.
     *
     * @param tag tag info.
     * @param msg log info.
     * @param t   exception.
     */
    fun e(tag: String, msg: String, t: Throwable)

    /**
     * Error log.
     *
     * @param msg log info.
     */
    fun e(msg: String)

    /**
     * Error log.
     *
     * @param tag tag info.
     * @param t   exception.
     */
    fun e(tag: String, t: Throwable)

    /**
     * Warning log.
     *
     * @param tag tag info.
     * @param msg log info.
     */
    fun w(tag: String, msg: String)

    /**
     * Print the log, the level is warn, together with the exception stack.
     *
     * @param tag tag
     * @param msg log info
     * @param t   exception
     */
    fun w(tag: String, msg: String, t: Throwable)

    /**
     * Print the log, the level is warn.
     *
     * @param msg log info
     */
    fun w(msg: String)

    /**
     * Print the log, the level is warn.
     *
     * @param tag tag info.
     * @param t   exception.
     */
    fun w(tag: String, t: Throwable)
}
