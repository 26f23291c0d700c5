/*
 * Kinds of variable data, from numeric and date forms to string forms, with BUTT as the last
 * constant.
 */
package com.quamevan.hhc;

enum MitVarType {
    DOUBLE,
    FLOAT,
    INTEGER,
    UNSIGNED_INTEGER,
    DATE,
    DATE_AND_TIME,
    DURATION,
    TIME,
    TIME_VALUE,
    BIT_ENUMERATED,
    ENUMERATED,
    REFERENCE,
    INDEX,
    OBJECT_REFERENCE,
    ASCII,
    BITSTRING,
    EUC,
    OCTET,
    PACKED_ASCII,
    PASSWORD,
    VISIBLE,

    BUTT /* boundary */
}
