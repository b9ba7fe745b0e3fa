package org.zalvavo.lang.serialization

import org.zalvavo.lang.Tweak

object TweakLangSerializer: TweakSerializer {
    override fun load(input: String): Tweak<*> = TODO("parse")
    /**
     * Output is the code text produced by Tweak.toCode.
     */
    override fun save(tweak: Tweak<*>): String = tweak.toCode()
}
