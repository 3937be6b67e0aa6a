/*
 * Wraps one reply from the sandbox API after it has been turned into a map. The constructor reads
 * the event flag, execution time, memory usage and numeric error code from fixed keys, and keeps
 * Java defaults when a key is absent or holds another type. parse converts a JSONObject with
 * Util.convertJsonToMap, then reflectively calls the chosen class's Map constructor. isSuccess
 * needs both the event flag and a zero code, and getError turns any other result into an Error
 * through a static table built at class load.
 */
package com.galratix.android.api.mobile.sandbox.connection;

import com.galratix.android.util.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmSandboxApiResponse {
  /**
   * These key names must match the field names in the JSON reply exactly, because each one is
   * looked up directly in the converted map.
   */
  private interface JsonKeyName {
    String ERROR_CODE = "error";
    String EVENT_SUCCEED = "event";
    String EXECUTE_TIME = "exectime";
    String MEMORY_USAGE = "memory";
  }

  /**
   * Stays 0 unless the reply carries an Integer or Long under the error key. A Long is narrowed
   * with intValue, so a value outside int range wraps.
   */
  protected int mErrorCode;
  protected boolean mEventSucceed;
  protected double mExecuteTime;
  protected String mMemoryUsage;

  /**
   * Protected so that subclasses can extend it. parse reaches it through
   * getDeclaredConstructor(Map.class), which matches only a constructor whose single parameter
   * type is exactly Map.
   */
  protected DmmSandboxApiResponse(Map<String, Object> response) {
    final Object resultObj = response.get(JsonKeyName.EVENT_SUCCEED);
    if (resultObj instanceof Boolean) {
      mEventSucceed = (Boolean) resultObj;
    }

    final Object timeObj = response.get(JsonKeyName.EXECUTE_TIME);
    // Only Double or Float are read here, so an integral value such as Integer 3 leaves
    // mExecuteTime at 0.0.
    if (timeObj instanceof Double) {
      mExecuteTime = (Double) timeObj;
    } else if (timeObj instanceof Float) {
      mExecuteTime = (Float) timeObj;
    }

    final Object memoryObj = response.get(JsonKeyName.MEMORY_USAGE);
    // Any non-null value is stored as its toString form, so a number 12 becomes "12".
    if (memoryObj != null) {
      mMemoryUsage = memoryObj.toString();
    }

    final Object errorCodeObj = response.get(JsonKeyName.ERROR_CODE);
    // Any other type, or an absent key, leaves the code at 0, and isSuccess treats 0 as no error.
    if (errorCodeObj instanceof Integer) {
      mErrorCode = (Integer) errorCodeObj;
    } else if (errorCodeObj instanceof Long) {
      mErrorCode = ((Long) errorCodeObj).intValue();
    }
  }

  public boolean isSuccess() {
    // Both parts must hold. With event true and code 500 the result is false, and with the event
    // key absent it is false even when the code is 0.
    return mEventSucceed && (mErrorCode == 0);
  }

  public boolean isEventSucceed() {
    return mEventSucceed;
  }

  public double getExecuteTime() {
    return mExecuteTime;
  }

  public String getMemoryUsage() {
    return mMemoryUsage;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public Error getError() {
    // Returns null on success. A failed event with code 0 finds no table entry for 0, so it yields
    // a FatalError carrying 0 and the generic communication message.
    return (!isSuccess()) ? convertErrorFromCode(mErrorCode) : null;
  }

  public static DmmSandboxApiResponse parse(JSONObject response, Class<? extends DmmSandboxApiResponse> responseClass)
          throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, JSONException {
    // The lookup uses the subclass passed in, so each response type must declare its own Map
    // constructor.
    final Constructor<? extends DmmSandboxApiResponse> constructor = responseClass.getDeclaredConstructor(Map.class);
    // The converted map is the sole constructor argument. An exception thrown inside the
    // constructor reaches the caller wrapped in InvocationTargetException.
    return (constructor != null) ? constructor.newInstance((Object) Util.convertJsonToMap(response)) : null;
  }

  
  // エラー処理 //
  
  private interface ErrorCode {
    /**
     * These values become the keys of ERROR_MAP, and each ErrorList class returns exactly one of
     * them.
     */
    int ERROR_100 = 100;
    int ERROR_101 = 101;
    int ERROR_200 = 200;
    int ERROR_300 = 300;
    int ERROR_301 = 301;
    int ERROR_500 = 500;
    int ERROR_510 = 510;
    int ERROR_511 = 511;
    int ERROR_1000 = 1000;
    int ERROR_100002 = 100002;
    int ERROR_100007 = 100007;
    int ERROR_100008 = 100008;
    int ERROR_200000 = 200000;
    int ERROR_200014 = 200014;
  }

  /**
   * These are user-facing messages, and several codes share the same one.
   */
  private interface ErrorMessage {
    String SYSTEM_ERROR = "システムエラーが発生しました。";
    String AUTH_ERROR = "ユーザーIDまたはパスワードが正しくありません。";
    String AUTH_MAIL_ERROR = "メール認証が必要です。";
    String PASSWORD_CHANGE_ERROR = "一定の回数のログインに失敗しました。";
    String DIGITAL_CONTENT_ERROR = "DMM動画アプリが別IDでログインされています。\n現在のアカウントと同じIDでログインしてください。";
    String SYSTEM_MAINTENANCE_ERROR = "メンテナンス中です。\nしばらく時間をおいてお試し下さい。";
    String LANGUAGE_ERROR = "ログインに失敗しました。サポートまでお問い合わせください。";
    String API_ERROR = "通信エラーが発生しました。";
  }

  /**
   * Callers receive an Error from getError. It pairs the numeric code with a message they can
   * display.
   */
  public interface Error {
    int getErrorCode();
    String getErrorMessage();
  }

  private interface ErrorList {
    /**
     * Each numbered class is stateless and returns a fixed code and message. One instance of each
     * is created in the static block and reused for every lookup.
     */
    class Error100 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_100;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.SYSTEM_ERROR;
      }
    }

    class Error101 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_101;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.SYSTEM_ERROR;
      }
    }

    class Error200 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_200;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.SYSTEM_MAINTENANCE_ERROR;
      }
    }

    class Error300 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_300;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.SYSTEM_ERROR;
      }
    }

    class Error301 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_301;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.SYSTEM_ERROR;
      }
    }

    class Error500 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_500;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.AUTH_ERROR;
      }
    }

    class Error510 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_510;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.AUTH_ERROR;
      }
    }

    class Error511 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_511;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.PASSWORD_CHANGE_ERROR;
      }
    }

    class Error1000 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_1000;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.AUTH_ERROR;
      }
    }

    class Error100002 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_100002;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.AUTH_ERROR;
      }
    }

    class Error100007 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_100007;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.AUTH_MAIL_ERROR;
      }
    }

    class Error100008 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_100008;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.LANGUAGE_ERROR;
      }
    }

    class Error200000 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_200000;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.SYSTEM_MAINTENANCE_ERROR;
      }
    }

    class Error200014 implements Error {
      @Override
      public int getErrorCode() {
        return ErrorCode.ERROR_200014;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.DIGITAL_CONTENT_ERROR;
      }
    }

    /**
     * Used for any code that has no table entry. It keeps the code it was given so callers still
     * see the server's number.
     */
    class FatalError implements Error {
      private int mErrorCode;

      public FatalError(int code) {
        super();

        mErrorCode = code;
      }

      @Override
      public int getErrorCode() {
        return mErrorCode;
      }

      @Override
      public String getErrorMessage() {
        return ErrorMessage.API_ERROR;
      }
    }
  }

  /**
   * Written only in the static initializer below; afterwards convertErrorFromCode reads it and
   * nothing else changes it.
   */
  private static final Map<Integer, Error> ERROR_MAP = new HashMap<>();

  static {
    final List<Error> errorList = new ArrayList<>();
    errorList.add(new ErrorList.Error100());
    errorList.add(new ErrorList.Error101());
    errorList.add(new ErrorList.Error200());
    errorList.add(new ErrorList.Error300());
    errorList.add(new ErrorList.Error301());
    errorList.add(new ErrorList.Error500());
    errorList.add(new ErrorList.Error510());
    errorList.add(new ErrorList.Error511());
    errorList.add(new ErrorList.Error1000());
    errorList.add(new ErrorList.Error100002());
    errorList.add(new ErrorList.Error100007());
    errorList.add(new ErrorList.Error100008());
    errorList.add(new ErrorList.Error200000());
    errorList.add(new ErrorList.Error200014());
    // Each instance is keyed by its own getErrorCode. If two classes returned the same code, the
    // one added later would replace the earlier entry.
    for (Error error : errorList) {
      ERROR_MAP.put(error.getErrorCode(), error);
    }
  }

  private static Error convertErrorFromCode(final int code) {
    final Error error = ERROR_MAP.get(code);
    // For example, 500 returns the shared Error500 with the auth message. A code such as 404 has
    // no entry, so every call creates a new FatalError(404).
    return (error != null) ? error : new ErrorList.FatalError(code);
  }
}
