// Stand-in for MapLibre Native's style expressions: keeps the expression as given.
package org.maplibre.android.style.expressions

class Expression private constructor(val value: Any) {
    companion object {
        @JvmStatic fun literal(value: Any) = Expression(value)
        @JvmStatic fun raw(json: String) = Expression(json)
    }
}
