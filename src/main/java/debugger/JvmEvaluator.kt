package debugger

import com.altatix.debugger.eval.Expr
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ArrayReference
import com.sun.jdi.BooleanValue
import com.sun.jdi.ByteValue
import com.sun.jdi.CharValue
import com.sun.jdi.ClassNotLoadedException
import com.sun.jdi.ClassType
import com.sun.jdi.DoubleValue
import com.sun.jdi.FloatValue
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.IntegerValue
import com.sun.jdi.InvalidTypeException
import com.sun.jdi.InvocationException
import com.sun.jdi.LongValue
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.ReferenceType
import com.sun.jdi.ShortValue
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine

/**
 * Evaluates an expression in a frame of the stopped program by working on
 * JDI mirror values: it reads variables and fields and calls getters and
 * methods on the stopped thread with `INVOKE_SINGLE_THREADED`, so calls with
 * side effects change the program.
 */
internal class JvmEvaluator(
  private val vm: VirtualMachine,
  private val thread: ThreadReference,
  private val frameIndex: Int,
) {
  /** Strings made in the program while evaluating, kept from collection until [evaluate] ends. */
  private val createdStrings = mutableListOf<StringReference>()

  /**
   * Evaluates [expr] to a mirror value, turning JDI failures (an exception
   * thrown by the program, a thread that is not stopped, missing variable
   * names, a wrong argument type, a type not loaded) into messages.
   */
  fun evaluate(expr: Expr): Value? {
    try {
      return evaluateNode(expr)
    }
    catch (e: DebugException) {
      throw e
    }
    catch (e: InvocationException) {
      val exception = e.exception()
      val detailField = exception.referenceType().fieldByName("detailMessage")
      val detail = (detailField?.let { exception.getValue(it) } as? StringReference)?.value()
      val reported = exception.referenceType().name().simpleName()
      throw DebugException("It threw $reported${detail?.let { ": $it" } ?: ""}.")
    }
    catch (e: IncompatibleThreadStateException) {
      throw DebugException("This thread is not stopped at a breakpoint or a step, so nothing can be called on it.")
    }
    catch (e: AbsentInformationException) {
      throw DebugException("This code was compiled without its variables' names (javac -g), so they cannot be read.")
    }
    catch (e: InvalidTypeException) {
      throw DebugException("A value is not of the type the call takes: ${e.message ?: "wrong type"}.")
    }
    catch (e: ClassNotLoadedException) {
      throw DebugException("A type the call needs is not loaded in the program yet.")
    }
    finally {
      // The strings made for this evaluation may be collected again once it is over.
      createdStrings.forEach { it.enableCollection() }
    }
  }

  /**
   * Converts the mirror [value] to what a parameter of the JVM type
   * [typeName] takes:
   *
   * * `int`/`double`/... - the value is unboxed and cast to that primitive;
   *   null is refused;
   * * `java.lang.Integer`/... - a primitive is cast to the matching
   *   primitive, then boxed;
   * * any other type - a primitive is boxed, anything else is kept as is.
   */
  fun coerce(value: Value?, typeName: String): Value? {
    try {
      val boxedName = primitiveBoxTypes.entries.firstOrNull { it.value == typeName }?.key
      return when {
        value == null -> when {
          typeName in primitiveNames -> throw DebugException("A $typeName cannot be null.")
          else -> null
        }
        typeName in primitiveNames -> {
          val number = when (value) {
            is ObjectReference -> unwrapBoxed(value)
            else -> value
          } ?: throw DebugException("A $typeName is needed.")
          castToPrimitive(typeName, number)
        }
        // The box type the parameter wants: coerce to the primitive first so
        // an Int becomes a Double when the parameter says `Double`, then box.
        value is PrimitiveValue && boxedName != null -> boxPrimitive(castToPrimitive(boxedName, value)!! as PrimitiveValue)
        value is PrimitiveValue -> boxPrimitive(value)
        else -> value
      }
    }
    catch (e: InvocationException) {
      val thrown = e.exception().referenceType().name().simpleName()
      throw DebugException("Boxing the value threw $thrown.")
    }
    catch (e: IncompatibleThreadStateException) {
      throw DebugException("This thread is not stopped at a breakpoint or a step, so the value cannot be boxed on it.")
    }
  }

  /**
   * Evaluates [expr] as a condition: anything but true or false, boxed or
   * not, is reported instead of being read as false.
   */
  fun evaluateBoolean(expr: Expr): Boolean {
    val value = evaluate(expr)
    return when {
      value is BooleanValue -> value.value()
      value is ObjectReference -> (unwrapBoxed(value) as? BooleanValue)?.value()
                                  ?: throw DebugException("The condition is not true or false.")
      else -> throw DebugException("The condition is not true or false.")
    }
  }

  private fun currentFrame() = thread.frame(frameIndex)

  private fun evaluateNode(expr: Expr): Value? = when (expr) {
    is Expr.Literal -> mirrorObject(expr.value)
    is Expr.Name -> lookupVariable(expr.name)
    Expr.This -> currentFrame().thisObject() ?: throw DebugException("There is no `this` in a static function.")
    is Expr.Member -> {
      val target = evaluateNode(expr.target)
      if (target == null && expr.safe) null
      else getMember(target ?: failNullOperand(expr.name), expr.name)
    }
    is Expr.Call -> evaluateCall(expr)
    is Expr.Index -> getIndexed(evaluateNode(expr.target) ?: failNullOperand("[]"), evaluateNode(expr.index))
    is Expr.Unary -> evaluateUnary(expr.operator, evaluateNode(expr.operand))
    is Expr.Binary -> evaluateBinary(expr)
    is Expr.NotNull -> evaluateNode(expr.operand) ?: throw DebugException("The value is null.")
    is Expr.Elvis -> evaluateNode(expr.left) ?: evaluateNode(expr.right)
    is Expr.Conditional -> if (isTrue(evaluateNode(expr.condition))) evaluateNode(expr.then) else evaluateNode(expr.otherwise)
    is Expr.Template -> mirrorObject(expr.parts.joinToString("") { toText(evaluateNode(it)) })
  }

  private fun failNullOperand(name: String): Nothing =
    throw DebugException("The value before `$name` is null.")

  /** A local variable, then a field or getter of `this`, then a static field of the frame's declaring type. */
  private fun lookupVariable(name: String): Value? {
    val frame = currentFrame()
    frame.visibleVariableByName(name)?.let { return frame.getValue(it) }
    frame.thisObject()?.let { thisObject ->
      thisObject.referenceType().fieldByName(name)?.let { return thisObject.getValue(it) }
      // The same name with a `$` in front, as a field of `this`.
      thisObject.referenceType().fieldByName("$$name")?.let { return thisObject.getValue(it) }
      thisObject.referenceType().findGetter(name)?.let { getter ->
        return thisObject.invokeMethod(thread, getter, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED)
      }
    }
    val enclosing = frame.location().declaringType()
    enclosing.fieldByName(name)?.takeIf { it.isStatic }?.let { return enclosing.getValue(it) }
    throw DebugException("Nothing called `$name` is in scope here.")
  }

  /** `arr.size` is the array's length; anything else is a field, a getter by `get`/`is` + the name, or a no-argument method. */
  private fun getMember(target: Value, name: String): Value? {
    if (target is ArrayReference && (name == "size" || name == "length")) return vm.mirrorOf(target.length())
    val thisObject = target as? ObjectReference
                     ?: throw DebugException("`$name` is asked of a ${target.type().name()}, which has no members.")
    thisObject.referenceType().fieldByName(name)?.let { field ->
      // A static field is read from the type, not from the instance.
      return if (field.isStatic) thisObject.referenceType().getValue(field) else thisObject.getValue(field)
    }
    thisObject.referenceType().findGetter(name)?.let { getter ->
      return thisObject.invokeMethod(thread, getter, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED)
    }
    // Otherwise a no-argument instance method of that name.
    thisObject.referenceType().methodsByName(name).firstOrNull { it.argumentTypeNames().isEmpty() && !it.isStatic }?.let { method ->
      return thisObject.invokeMethod(thread, method, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED)
    }
    throw DebugException("A ${thisObject.referenceType().name().simpleName()} has no `$name`.")
  }

  private fun ReferenceType.findGetter(name: String): Method? {
    val capitalized = name.replaceFirstChar { it.uppercaseChar() }
    // `getName`, `isName`, or the name itself when it already starts with `is`.
    return listOf("get$capitalized", "is$capitalized", if (name.startsWith("is")) name else null)
      .filterNotNull()
      .firstNotNullOfOrNull { methodName ->
        methodsByName(methodName).firstOrNull { it.argumentTypeNames().isEmpty() && !it.isStatic }
      }
  }

  private fun evaluateCall(call: Expr.Call): Value? {
    // Evaluated after the receiver, and not at all when a safe call on null skips the call.
    val arguments by lazy { call.args.map { evaluateNode(it) } }
    val target = call.target
    if (target == null) {
      // A call without a receiver: an instance method of `this`, else a
      // static method of the frame's declaring class.
      currentFrame().thisObject()?.let { thisObject ->
        findMethod(thisObject.referenceType(), call.name, arguments, wantStatic = false)?.let { method ->
          return thisObject.invokeMethod(thread, method, method.convertArguments(arguments),
                                         ObjectReference.INVOKE_SINGLE_THREADED)
        }
      }
      val enclosing = currentFrame().location().declaringType() as? ClassType
                      ?: throw DebugException("There is no function `${call.name}` here.")
      val method = findMethod(enclosing, call.name, arguments, wantStatic = true)
                   ?: throw DebugException("There is no function `${call.name}` taking ${arguments.size} here.")
      return enclosing.invokeMethod(thread, method, method.convertArguments(arguments),
                                    ObjectReference.INVOKE_SINGLE_THREADED)
    }
    val receiver = evaluateNode(target)
    if (receiver == null && call.safe) return null
    receiver ?: failNullOperand(call.name)
    val thisObject = receiver as? ObjectReference
                     ?: throw DebugException("`${call.name}` is called on a ${receiver.type().name()}, which has no functions.")
    val method = findMethod(thisObject.referenceType(), call.name, arguments, wantStatic = false)
                 ?: throw DebugException("A ${thisObject.referenceType().name().simpleName()} has no `${call.name}` taking ${arguments.size}.")
    return thisObject.invokeMethod(thread, method, method.convertArguments(arguments), ObjectReference.INVOKE_SINGLE_THREADED)
  }

  private fun findMethod(type: ReferenceType, name: String, args: List<Value?>, wantStatic: Boolean): Method? {
    val sameArity = type.methodsByName(name).filter { it.argumentTypeNames().size == args.size && it.isStatic == wantStatic }
    // Prefer the first overload whose parameter types fit the arguments,
    // else the first one taking as many arguments.
    return sameArity.firstOrNull { method -> method.argumentTypeNames().zip(args).all { (t, v) -> isCompatible(t, v) } }
           ?: sameArity.firstOrNull()
  }

  private fun isCompatible(typeName: String, value: Value?): Boolean = when (value) {
    null -> typeName !in primitiveNames
    is PrimitiveValue -> typeName == value.type().name() || typeName == primitiveBoxTypes[value.type().name()] || typeName == "java.lang.Object"
    else -> typeName !in primitiveNames || primitiveBoxTypes[typeName] == value.type().name()
  }

  /**
   * Converts each argument to this method's parameter type: a primitive
   * parameter gets the value unboxed and cast, a primitive given to any other
   * type is boxed, and null stays null.
   */
  private fun Method.convertArguments(args: List<Value?>): List<Value?> =
    argumentTypeNames().zip(args).map { (typeName, value) ->
      when {
        value == null -> null
        typeName in primitiveNames -> {
          val number = when (value) {
            is ObjectReference -> unwrapBoxed(value)
            else -> value
          } ?: throw DebugException("A $typeName is needed, not null.")
          castToPrimitive(typeName, number)
        }
        // A box parameter gets its own box type: an int given to a `Long` becomes a Long.
        value is PrimitiveValue -> coerce(value, typeName)
        else -> value
      }
    }

  private fun getIndexed(target: Value, index: Value?): Value? {
    if (target is ArrayReference) {
      val position = (unboxValue(index) as? Number)?.toInt() ?: throw DebugException("An array is indexed by a number.")
      if (position !in 0..<target.length()) throw DebugException("Index $position is outside the array's ${target.length()} elements.")
      return target.getValue(position)
    }
    val thisObject = target as? ObjectReference ?: throw DebugException("A ${target.type().name()} cannot be indexed.")
    val method = findMethod(thisObject.referenceType(), "get", listOf(index), wantStatic = false)
                 ?: throw DebugException("A ${thisObject.referenceType().name().simpleName()} cannot be indexed.")
    return thisObject.invokeMethod(thread, method, method.convertArguments(listOf(index)), ObjectReference.INVOKE_SINGLE_THREADED)
  }

  private fun evaluateUnary(op: String, operand: Value?): Value? = when (op) {
    "!" -> vm.mirrorOf(!isTrue(operand))
    "-" -> when (val n = unboxValue(operand)) {
      is Double, is Float -> mirrorObject(-(n as Number).toDouble())
      is Long -> mirrorObject(-n)
      is Number -> mirrorObject(-n.toInt())
      else -> throw DebugException("`-` needs a number.")
    }
    else -> operand
  }

  private fun evaluateBinary(expr: Expr.Binary): Value? {
    when (expr.operator) {
      "&&" -> return vm.mirrorOf(isTrue(evaluateNode(expr.left)) && isTrue(evaluateNode(expr.right)))
      "||" -> return vm.mirrorOf(isTrue(evaluateNode(expr.left)) || isTrue(evaluateNode(expr.right)))
    }
    val left = evaluateNode(expr.left)
    val right = evaluateNode(expr.right)
    return when (expr.operator) {
      "+" -> when {
        left is StringReference || right is StringReference -> mirrorObject(toText(left) + toText(right))
        else -> applyArithmetic("+", left, right)
      }
      "-", "*", "/", "%" -> applyArithmetic(expr.operator, left, right)
      "==" -> vm.mirrorOf(valuesEqual(left, right, expr.equals))
      "!=" -> vm.mirrorOf(!valuesEqual(left, right, expr.equals))
      "<", ">", "<=", ">=" -> vm.mirrorOf(compareOperands(expr.operator, left, right))
      else -> throw DebugException("`${expr.operator}` is not evaluated here.")
    }
  }

  /**
   * Numbers compare by value across their types, and other primitives by
   * value; with [kind] identity the mirrors themselves are compared, else
   * strings compare by content and objects through their own `equals`.
   */
  private fun valuesEqual(left: Value?, right: Value?, kind: Expr.EqualsKind): Boolean {
    if (left == null || right == null) return left == null && right == null
    val leftNumber = unboxValue(left)
    val rightNumber = unboxValue(right)
    if (leftNumber is Number && rightNumber is Number) {
      return if (leftNumber is Double || leftNumber is Float || rightNumber is Double || rightNumber is Float)
        leftNumber.toDouble() == rightNumber.toDouble()
      else leftNumber.toLong() == rightNumber.toLong()
    }
    if (leftNumber != null && rightNumber != null && (left is PrimitiveValue || right is PrimitiveValue)) {
      return leftNumber == rightNumber
    }
    if (kind == Expr.EqualsKind.IDENTITY) return left == right
    if (left is StringReference && right is StringReference) return left.value() == right.value()
    val leftObject = left as? ObjectReference ?: return false
    val equalsMethod = leftObject.referenceType().methodsByName("equals", "(Ljava/lang/Object;)Z").firstOrNull()
                       ?: return left == right
    // equals takes an Object, so a primitive is boxed first.
    val argument = (right as? PrimitiveValue)?.let(::boxPrimitive) ?: right
    return (leftObject.invokeMethod(thread, equalsMethod, listOf(argument), ObjectReference.INVOKE_SINGLE_THREADED) as BooleanValue).value()
  }

  /** Orderings accept numbers or strings on both sides; anything else is a type error. */
  private fun compareOperands(op: String, left: Value?, right: Value?): Boolean {
    val comparison = when {
      left is StringReference && right is StringReference -> left.value().compareTo(right.value())
      else -> {
        val (l, r) = ((unboxValue(left) as? Number) ?: throw DebugException("`$op` compares numbers or strings.")) to
          ((unboxValue(right) as? Number) ?: throw DebugException("`$op` compares numbers or strings."))
        // Integral values compare as longs, which keeps the low digits that a double loses.
        if (l is Double || l is Float || r is Double || r is Float) l.toDouble().compareTo(r.toDouble())
        else l.toLong().compareTo(r.toLong())
      }
    }
    return when (op) {
      "<" -> comparison < 0
      ">" -> comparison > 0
      "<=" -> comparison <= 0
      else -> comparison >= 0
    }
  }

  /**
   * A double or float operand makes the result a double; otherwise a long
   * operand makes it a long, else an int. So `5 / 2` is 2 and `5.0 / 2` is
   * 2.5.
   */
  private fun applyArithmetic(op: String, left: Value?, right: Value?): Value {
    val leftNumber = unboxValue(left) as? Number ?: throw DebugException("`$op` needs numbers.")
    val rightNumber = unboxValue(right) as? Number ?: throw DebugException("`$op` needs numbers.")
    return when {
      leftNumber is Double || leftNumber is Float || rightNumber is Double || rightNumber is Float -> {
        val l = leftNumber.toDouble()
        val r = rightNumber.toDouble()
        mirrorObject(when (op) {
                       "+" -> l + r
                       "-" -> l - r
                       "*" -> l * r
                       "/" -> l / r
                       else -> l % r
                     })!!
      }
      else -> {
        val l = leftNumber.toLong()
        val r = rightNumber.toLong()
        if ((op == "/" || op == "%") && r == 0L) throw DebugException("Division by zero.")
        val result = when (op) {
          "+" -> l + r
          "-" -> l - r
          "*" -> l * r
          "/" -> l / r
          else -> l % r
        }
        if (leftNumber is Long || rightNumber is Long) vm.mirrorOf(result) else vm.mirrorOf(result.toInt())
      }
    }
  }

  private fun isTrue(value: Value?): Boolean =
    (unboxValue(value) as? Boolean) ?: throw DebugException("A condition is true or false, not ${toText(value)}.")

  /** Java boxing: `java.lang.Integer` and friends count as their primitive. */
  private fun unboxValue(value: Value?): Any? = when (value) {
    is BooleanValue -> value.value()
    is IntegerValue -> value.value()
    is LongValue -> value.value()
    is DoubleValue -> value.value()
    is FloatValue -> value.value()
    is ShortValue -> value.value().toInt()
    is ByteValue -> value.value().toInt()
    is CharValue -> value.value()
    is ObjectReference -> unwrapBoxed(value)?.let { unboxValue(it) }
    else -> null
  }

  private fun unwrapBoxed(value: ObjectReference): Value? {
    if (value.referenceType().name() !in primitiveBoxTypes.values) return null
    val field = value.referenceType().fieldByName("value") ?: return null
    return value.getValue(field)
  }

  private fun boxPrimitive(value: PrimitiveValue): Value {
    val boxName = primitiveBoxTypes[value.type().name()] ?: return value
    val boxClass = vm.classesByName(boxName).firstOrNull() as? ClassType ?: return value
    val valueOf = boxClass.methodsByName("valueOf").firstOrNull { it.argumentTypeNames() == listOf(value.type().name()) }
                  ?: return value
    return boxClass.invokeMethod(thread, valueOf, listOf(value), ObjectReference.INVOKE_SINGLE_THREADED)
  }

  /** Converts a mirror value to the primitive the JVM's [typeName] holds; other type names keep the value. */
  private fun castToPrimitive(typeName: String, value: Value): Value? {
    val unboxed = unboxValue(value) ?: failMissing(typeName)
    val number = unboxed as? Number
    return when (typeName) {
      "int" -> number?.let { vm.mirrorOf(it.toInt()) } ?: failMissing(typeName)
      "double" -> number?.let { vm.mirrorOf(it.toDouble()) } ?: failMissing(typeName)
      "float" -> number?.let { vm.mirrorOf(it.toFloat()) } ?: failMissing(typeName)
      "long" -> number?.let { vm.mirrorOf(it.toLong()) } ?: failMissing(typeName)
      "short" -> number?.let { vm.mirrorOf(it.toShort()) } ?: failMissing(typeName)
      "byte" -> number?.let { vm.mirrorOf(it.toByte()) } ?: failMissing(typeName)
      "boolean" -> (unboxed as? Boolean)?.let { vm.mirrorOf(it) } ?: failMissing(typeName)
      "char" -> (unboxed as? Char)?.let { vm.mirrorOf(it) } ?: failMissing(typeName)
      else -> value
    }
  }

  private fun failMissing(name: String): Nothing =
    throw DebugException("A $name is needed.")

  private fun mirrorObject(value: Any?): Value? = when (value) {
    null -> null
    is Int -> vm.mirrorOf(value)
    is Long -> vm.mirrorOf(value)
    is Double -> vm.mirrorOf(value)
    is Float -> vm.mirrorOf(value)
    is Boolean -> vm.mirrorOf(value)
    is Char -> vm.mirrorOf(value)
    is String -> vm.mirrorOf(value).also { it.disableCollection(); createdStrings += it }
    else -> throw DebugException("$value cannot be given to the program.")
  }

  /**
   * The text of a value as concatenation shows it: a string's content, a
   * primitive's or box's value, else the result of the object's `toString()`.
   */
  private fun toText(value: Value?): String = when (value) {
    null -> "null"
    is StringReference -> value.value()
    is PrimitiveValue -> unboxValue(value).toString()
    is ObjectReference -> unwrapBoxed(value)?.let { toText(it) }
                          ?: (value.referenceType().methodsByName("toString", "()Ljava/lang/String;").firstOrNull()
                            ?.let { (value.invokeMethod(thread, it, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED) as? StringReference)?.value() }
                          ?: value.toString())
    else -> value.toString()
  }

  private fun String.simpleName() = substringAfterLast('.')

  private companion object {
    /** The primitive JVM types and the box class of each. */
    val primitiveBoxTypes = mapOf(
      "int" to "java.lang.Integer",
      "long" to "java.lang.Long",
      "double" to "java.lang.Double",
      "float" to "java.lang.Float",
      "short" to "java.lang.Short",
      "byte" to "java.lang.Byte",
      "boolean" to "java.lang.Boolean",
      "char" to "java.lang.Character",
    )

    val primitiveNames = primitiveBoxTypes.keys
  }
}
