/*
 * Declares an empty class in the same package as the speech helper.
 */
package org.telvinex.wmespeedhelper;

/**
 * With no members, its only constructor is the implicit default one.
 */
public class ttsSpeed {
}
