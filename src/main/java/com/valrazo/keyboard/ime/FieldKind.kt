/*
 * Five input-field categories; each constant carries no data or behavior.
 */
package com.valrazo.keyboard.ime

enum class FieldKind { TEXT, EMAIL, URI, NUMBER, PHONE }
