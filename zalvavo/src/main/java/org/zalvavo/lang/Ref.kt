/*
 * Holds a symbol path as a linked chain of head and tail, built from a symbol list or a
 * slash-separated string.
 */
package org.zalvavo.lang

import org.zalvavo.symbol.Symbol

data class Ref(val head: Symbol?, val tail: Ref?, val fromRoot: Boolean = false) {
    /**
     * Only the outermost Ref keeps fromRoot, and an empty list gives null head and tail.
     */
    constructor(path: List<Symbol>, fromRoot: Boolean = false): this(path.firstOrNull(),
        if(path.size >= 2) Ref(path.drop(1)) else null, fromRoot)

    constructor(path: String): this(path.removePrefix("/").split("/").map { Symbol[it] }, path.startsWith("/"))
}
