package com.evdavan.control.alarm;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Robolectric runner for the alarm and reminder tests. The code reads the time both through
 * System.currentTimeMillis() (Robolectric's clock in the instrumented packages the test names) and
 * through Calendar.getInstance() (the JVM's clock): here Calendar.getInstance() in instrumented
 * code reads Robolectric's clock too, so moving SystemClock moves both.
 */
public class ClockRunner extends RobolectricTestRunner {

    public ClockRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new CalendarInterceptor());
        return interceptors;
    }

    /** Made again inside the sandbox by Robolectric, so it reads the sandbox's clock. */
    public static class CalendarInterceptor extends Interceptor {

        public CalendarInterceptor() {
            super(new MethodRef(Calendar.class, "getInstance"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> now();
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            MethodHandle now = MethodHandles.lookup().findStatic(CalendarInterceptor.class, "now",
                    MethodType.methodType(Calendar.class));
            return MethodHandles.dropArguments(now, 0, type.parameterList());
        }

        /** A Calendar at Robolectric's current time. */
        public static Calendar now() {
            // Not Calendar.getInstance(): this class is instrumented too.
            Calendar calendar = new java.util.GregorianCalendar();
            try {
                Class<?> clock = CalendarInterceptor.class.getClassLoader().loadClass("org.robolectric.shadows.ShadowSystem");
                calendar.setTimeInMillis((Long) clock.getMethod("currentTimeMillis").invoke(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return calendar;
        }
    }
}
