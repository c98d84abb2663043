/*
 * Converts any iterable of JSON objects into a JSONArray, keeping iteration order.
 */
package com.brabelor.homeworkscanner

import org.json.JSONArray
import org.json.JSONObject

fun Iterable<JSONObject>.toJsonArray(): JSONArray = JSONArray().also { array ->
    forEach(array::put)
}
