/*
 * Holds one stored page's three file paths, source name, size, hash, processing data and creation
 * time.
 */
package com.brabelor.homeworkscanner

import org.json.JSONObject

data class PageRecord(
    val id: String,
    val originalPath: String,
    val processedPath: String,
    val thumbnailPath: String,
    val sourceName: String,
    val size: Long,
    val sha256: String,
    val processing: JSONObject,
    val createdAt: Long,
)
