package com.garvozo.ignition.drivers.iec61850.ktx

import com.tmw.iec61850.DataAttribute
import com.tmw.iec61850.PointValue
import com.tmw.iec61850.ValueType
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned

/**
 * The attribute's object reference: logical device/logical node.data object.attribute.
 */
val DataAttribute.address: String
    get() = "${GetLogicalDeviceName()}/${GetLogicalNodeName()}.${GetDataObjectName()}.${GetName()}"

/**
 * Converts the value by its type; an unsigned type becomes the unsigned OPC UA type. A type with
 * no conversion throws IllegalArgumentException.
 */
fun PointValue.toVariant(): Variant = when (GetType()) {
    ValueType.Boolean -> Variant(GetValue() as Boolean)
    ValueType.Int32 -> Variant(GetValue() as Int)
    ValueType.UInt32 -> Variant(Unsigned.uint(GetValue() as Long))
    ValueType.Float32 -> Variant(GetValue() as Float)
    else -> throw IllegalArgumentException("No conversion to Variant for type ${GetType()}")
}
