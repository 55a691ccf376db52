/*
 * Runs phone number library calls through PhoneNumberUtil, first on the calling thread and, if
 * that throws IllegalStateException, once more on a new thread whose result the caller waits for
 * through a WaitLock. Each public method pairs a Callable holding the library call with a
 * ResultHandler that can reject a null result from that retry thread. parsePhone passes every
 * failure on to its caller. The other methods report failures through Analytics when the context
 * allows it and return null or false instead.
 */
package com.jalvaren.help911.util;

import android.content.Context;

import com.jalvaren.help911.service.WaitLock;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.concurrent.Callable;

/**
 * A Utility Class for Handling Phone Numbers.
 * Wraps the PhoneNumberUtil class to catch an IllegalStateException and retry the call on another thread.
 *
 */
public class PhoneNumberUtils {

    /**
     * Unlike the other methods, a failure here reaches the caller as an exception instead of being
     * reported and turned into null.
     */
    public static PhoneNumber parsePhone(final String phone, final String countryCode) throws Exception {
        return performOperation(new Callable<PhoneNumber>() {
            @Override
            public PhoneNumber call() throws Exception {
                return PhoneNumberUtil.getInstance().parse(phone, countryCode);
            }
        }, new ResultHandler<PhoneNumber>() {
            @Override
            public PhoneNumber handle(PhoneNumber result) throws Exception {
                // Turns a null from the retry path into an exception that carries the input phone
                // and country code.
                if (result == null) {
                    throw new Exception("Failed to parse phone " + phone + ", countryCode: " + countryCode);
                }
                return result;
            }
        });
    }


    // interface for handling a result obtained from a Callable run in a different thread
    private interface ResultHandler<V> {
        /**
         * Receives the retry thread's result and returns it, or throws to mark that result as a
         * failure.
         */
        V handle(V result) throws Exception;
    }

    // Executes the given task on this thread; if it throws an IllegalStateException, executes it
    // on a new thread instead and waits for the result using a WaitLock.
    private static <V> V performOperation(final Callable<V> callable, final ResultHandler<V> resultHandler) throws Exception {
        // The direct call's result is returned as is, because the handler runs only on the retry
        // path; its null checks never see results produced here.
        try {
            return callable.call();
        } catch (IllegalStateException e) {
            // Any other exception from the direct call propagates unchanged; only
            // IllegalStateException leads to a second attempt on a separate thread.
            final WaitLock waitLock = new WaitLock();
            final ObjectWrapper<V> result = new ObjectWrapper<>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Exceptions on the worker are stored rather than thrown, since they could not
                    // otherwise reach the waiting caller.
                    try {
                        result.setObject(callable.call());
                    } catch (Exception e1) {
                        result.setException(e1);
                    }
                    // Signals the waiting caller after either outcome, so success and failure both
                    // release the wait.
                    waitLock.awake();
                }
            }).start();
            // Waits on the WaitLock with the value 3000 before reading what the worker stored; a
            // stored exception takes precedence over any object.
            waitLock.await(3000);
            if (result.getException() != null) {
                // Rethrows the worker's exception on the caller's thread, so the catch blocks of
                // the public wrappers see it.
                throw result.getException();
            } else {
                return resultHandler.handle(result.getObject());
            }
        }
    }

    public static Integer getCountryCodeForRegion(final String regionCode, Context context) {
        try {
            return performOperation(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);
                }
            }, new ResultHandler<Integer>() {
                @Override
                public Integer handle(Integer result) throws Exception {
                    // Passes null through unchanged, so a missing result comes back as null, the
                    // same value a failure gives.
                    return result;
                }
            });
        } catch (Exception e) {
            // Failures are reported only when Analytics allows task error reports for this
            // context; either way the caller gets null.
            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                Analytics.reportHandledException(e, "Failed to getCountryCodeForRegion " + regionCode);
            }
            return null;
        }
    }

    public static String format(final PhoneNumber number, final PhoneNumberUtil.PhoneNumberFormat numberFormat, Context context) {
        try {
            return performOperation(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return PhoneNumberUtil.getInstance().format(number, numberFormat);
                }
            }, new ResultHandler<String>() {
                @Override
                public String handle(String result) throws Exception {
                    return result;
                }
            });
        } catch (Exception e) {
            // Same reporting rule as above; a formatting failure returns null rather than a
            // partial string.
            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                Analytics.reportHandledException(e, "Failed to format number " + number + ", numberFormat: " + numberFormat);
            }
            return null;
        }
    }

    public static boolean isValidNumberForRegion(final PhoneNumber phoneNumber, final String countryCode, Context context) {
        try {
            return performOperation(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return PhoneNumberUtil.getInstance().isValidNumberForRegion(phoneNumber, countryCode);
                }
            }, new ResultHandler<Boolean>() {
                @Override
                public Boolean handle(Boolean result) throws Exception {
                    // Converting null into an exception keeps the unboxing to the primitive
                    // boolean return from failing; the catch below then yields false.
                    if (result == null) {
                        throw new Exception("Failed to isValidNumberForRegion: " + phoneNumber + ", countryCode: " + countryCode);
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                Analytics.reportHandledException(e, "Failed to isValidNumberForRegion: " + phoneNumber + ", countryCode: " + countryCode);
            }
            // A validity that could not be determined is treated as invalid.
            return false;
        }
    }

    public static boolean isValidNumber(final PhoneNumber phoneNumber, Context context) {
        try {
            return performOperation(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
                }
            }, new ResultHandler<Boolean>() {
                @Override
                public Boolean handle(Boolean result) throws Exception {
                    // Same null guard as above, so the boolean unboxing never receives null.
                    if (result == null) {
                        throw new Exception("Failed to isValidNumber: " + phoneNumber);
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                Analytics.reportHandledException(e, "Failed to isValidNumber: " + phoneNumber);
            }
            return false;
        }
    }

    public static PhoneNumber getExampleNumber(final String regionCode, Context context) {
        try {
            return performOperation(new Callable<PhoneNumber>() {
                @Override
                public PhoneNumber call() throws Exception {
                    return PhoneNumberUtil.getInstance().getExampleNumber(regionCode);
                }
            }, new ResultHandler<PhoneNumber>() {
                @Override
                public PhoneNumber handle(PhoneNumber result) throws Exception {
                    // Without an example number the call counts as failed, and the catch below
                    // reports it and returns null.
                    if (result == null) {
                        throw new Exception("Failed to getExampleNumber: " + regionCode);
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            if (Analytics.shouldSubmitReportTaskErrors(context)) {
                Analytics.reportHandledException(e, "Failed to getExampleNumber: " + regionCode);
            }
            return null;
        }
    }
}
