package org.zalvavo.collections.space

import com.koloboke.collect.set.hash.HashObjSet
import com.koloboke.collect.set.hash.HashObjSets
import java.util.function.LongFunction

/**
 * Creates the object set of a newly used cell.
 */
internal object CellSetFactory: LongFunction<HashObjSet<*>> {
	/**
	 * The key is ignored; each new cell gets its own set, sized for about four objects.
	 */
	override fun apply(key: Long): HashObjSet<*> {
		return HashObjSets.newMutableSet<Any>(4)
	}
}
