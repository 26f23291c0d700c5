/*
 * Lower and upper float bounds of a variable's trend range.
 */
package com.quamevan.hhc;

class MitVarTrendRange {
    public float lowerRange;
    public float upperRange;
}
