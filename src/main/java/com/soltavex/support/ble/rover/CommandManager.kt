/*
 * Turns calls on per-family command interfaces into command objects through
 * java.lang.reflect.Proxy. One proxy per family is made when the object initialises. Each call
 * runs buildCommand, which picks a factory by the method's raw return type and serialises any
 * arguments. The factory then builds the command from the method, the result type and the bytes.
 */
package com.soltavex.support.ble.rover

import com.soltavex.support.ble.protocol.Command
import com.soltavex.support.ble.protocol.base.HJUpgradeCommand
import com.soltavex.support.ble.protocol.base.LogCommand
import com.soltavex.support.ble.protocol.base.MeterCommand
import com.soltavex.support.ble.protocol.base.TransmissionCommand
import com.soltavex.support.ble.protocol.beacon.BeaconCommands
import com.soltavex.support.ble.protocol.bike.BLCommands
import com.soltavex.support.ble.protocol.bloom.BloomCommands
import com.soltavex.support.ble.protocol.box.BoxCommands
import com.soltavex.support.ble.protocol.carport.CarportCommands
import com.soltavex.support.ble.protocol.hj.HJCommands
import com.soltavex.support.ble.protocol.meter.MeterCommands
import com.soltavex.support.ble.protocol.personal.PersonalRFIDCommands
import com.soltavex.support.ble.protocol.wristband.WristBandCommands
import com.soltavex.support.ble.rover.annotations.S32
import com.soltavex.support.ble.rover.annotations.U16
import com.soltavex.support.ble.rover.annotations.U32
import com.soltavex.support.ble.rover.annotations.U8
import com.soltavex.support.ble.rover.factory.CommandFactory
import com.soltavex.support.ble.rover.factory.HJUpgradeCommandFactory
import com.soltavex.support.ble.rover.factory.ICommandFactory
import com.soltavex.support.ble.rover.factory.MeterCommandFactory
import com.soltavex.support.ble.rover.factory.TransmissionCommandFactory
import com.soltavex.support.ble.utils.BufferBuilder
import com.soltavex.support.ble.utils.BufferBuilder2
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type

/**
 * The command interfaces of every device family. Each is a proxy: calling a method serialises its
 * arguments by their annotations (@U8, @U16, @U32, @S32; ByteArray as is; String as its bytes),
 * meter commands least significant byte first and all others most significant first, and returns
 * the command the factory of its return type builds.
 */
object CommandManager {

    @JvmField
    val meterCommands: MeterCommands = create(MeterCommands::class.java)

    @JvmField
    val carportCommand: CarportCommands = create(CarportCommands::class.java)

    val beaconCommand: BeaconCommands = create(BeaconCommands::class.java)

    val boxCommand: BoxCommands = create(BoxCommands::class.java)

    val hjCommand: HJCommands = create(HJCommands::class.java)

    val personalRFIDCommand: PersonalRFIDCommands = create(PersonalRFIDCommands::class.java)

    val bloomCommand: BloomCommands = create(BloomCommands::class.java)

    val blCommand: BLCommands = create(BLCommands::class.java)

    val wristBandCommands: WristBandCommands = create(WristBandCommands::class.java)

    fun getMeterCommands(): MeterCommands = meterCommands

    fun getCarportCommand(): CarportCommands = carportCommand

    /**
     * service must be an interface, as Proxy requires; the cast holds because the proxy implements
     * service alone.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T {
        return Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> service.simpleName
                }
            } else {
                buildCommand(method, args)
            }
        } as T
    }

    private fun buildCommand(method: Method, args: Array<Any?>?): Any? {
        // For MeterCommand<Foo> the raw type is MeterCommand and the result type is Foo; a return
        // type without type arguments serves as its own raw type, with Void as the result.
        val rawType = (method.genericReturnType as? ParameterizedType)?.rawType ?: method.returnType
        val resultType: Type = (method.genericReturnType as? ParameterizedType)?.actualTypeArguments?.get(0)
            ?: Void::class.java
        // Matched by exact class, so any other return type, subclasses of these included, gets
        // CommandFactory. LogCommand and TransmissionCommand share one factory and differ only in
        // its flag.
        val factory: ICommandFactory = when (rawType) {
            MeterCommand::class.java -> MeterCommandFactory()
            HJUpgradeCommand::class.java -> HJUpgradeCommandFactory()
            TransmissionCommand::class.java -> TransmissionCommandFactory(false)
            LogCommand::class.java -> TransmissionCommandFactory(true)
            else -> CommandFactory()
        }
        // Methods with no arguments give null data rather than an empty array.
        val data = if (args.isNullOrEmpty()) {
            null
        } else {
            serialise(method, args, if (rawType == MeterCommand::class.java) BufferBuilder2() else BufferBuilder())
        }
        return factory.getCommand(method, resultType, data)
    }

    private fun serialise(method: Method, args: Array<Any?>, builder: BufferBuilder): ByteArray {
        val annotations = method.parameterAnnotations
        for ((index, arg) in args.withIndex()) {
            // Only the first size annotation on a parameter counts, and it wins over the
            // argument's runtime type.
            val kind = annotations[index].firstOrNull { it is U8 || it is U16 || it is U32 || it is S32 }
            when {
                // A sized argument must be a Number; a null or any other type throws here instead
                // of being skipped.
                kind is U8 -> builder.putU8((arg as Number).toInt())
                kind is U16 -> builder.putU16((arg as Number).toInt())
                // toLong keeps values up to 4294967295, while S32 uses toInt, so a Long beyond Int
                // range wraps.
                kind is U32 -> builder.putU32((arg as Number).toLong())
                kind is S32 -> builder.putS32((arg as Number).toInt())
                arg is ByteArray -> builder.putBytes(arg)
                arg is String -> builder.putString(arg)
                // An unannotated null writes nothing, so later arguments move forward in the
                // buffer.
                arg == null -> {}
                else -> throw IllegalArgumentException("${method.name}: parameter $index needs a size annotation")
            }
        }
        return builder.buffer()
    }
}
