/*
 * Holds one name/value command message. toString frames it with the companion's marker strings,
 * and parse strips them again.
 */
package com.welvavex.goku.controller

/**
 * Command messages, sent in the format: ^A^AName^BValue^C^C
 */

class LoadriteCommand(val name: String, val value: String)
{
    override fun toString(): String
    {
        return commandStart + name + commandSeparator + value + commandEnd
    }

    companion object{
        val commandStart = "\u0001\u0001"
        val commandSeparator = "\u0002"
        val commandEnd = "\u0003\u0003"

        /**
         * Takes the text after the first start marker and before the first end marker, then splits
         * it on the separator. Parts beyond the second are dropped. With fewer than two parts the
         * index fails and an empty command is returned.
         */
        fun parse(msg: String): LoadriteCommand
        {
            try
            {
                val trimmedMsg = msg.substringAfter(commandStart).substringBefore(commandEnd)
                val parts = trimmedMsg.split(commandSeparator)
                return LoadriteCommand(parts[0], parts[1])
            }catch(t: Exception)
            {
                t.printStackTrace()
                return LoadriteCommand("","")
            }
        }
    }
}
