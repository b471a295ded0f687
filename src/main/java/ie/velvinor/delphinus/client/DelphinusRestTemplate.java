/*
 * Sends HTTP calls through a Spring RestTemplate backed by a static OkHttp client, with limited
 * retries. initialise() builds that client and, on API 21 and below, forces TLS 1.2 through
 * TLS12SocketFactory. Each constructor wraps the client with its timeouts and puts a UTF-8 string
 * converter first in the converter list. exchange() looks up RestTemplate.exchange by reflection
 * and passes it to invokeMethod. invokeMethod retries transport failures and rethrows HTTP status
 * errors at once.
 */
package ie.velvinor.delphinus.client;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttpClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The client is static and shared by every instance; each instance has its own template.
 */
public class DelphinusRestTemplate {

	private static final String TAG = "DelphinusRestTemplate";
	/**
	 * Milliseconds, so forty seconds of read inactivity.
	 */
	public static final int READ_TIMEOUT = 40000;

	private RestTemplate restTemplate;
	private static OkHttpClient okHttpClient;
	private Context context;

	/**
	 * The timeouts are set on the shared client, so the newest connect timeout applies to all
	 * instances. initialise() must run first so that its TLS-configured client is the one wrapped
	 * here.
	 */
	public DelphinusRestTemplate(Context ctx, int connectTimeout) {
		restTemplate = new RestTemplate();
		restTemplate
				.setRequestFactory(new OkHttpClientHttpRequestFactory(okHttpClient));
		((OkHttpClientHttpRequestFactory) restTemplate.getRequestFactory())
				.setConnectTimeout(connectTimeout);
		((OkHttpClientHttpRequestFactory) restTemplate.getRequestFactory())
				.setReadTimeout(READ_TIMEOUT);

		// Add UTF-8 encoding to StringConverter
		restTemplate.getMessageConverters().add(
				0,
				new StringHttpMessageConverter(Charset.forName("UTF-8")));
	}

	/**
	 * Each call replaces the static client, and only templates constructed afterwards wrap the new
	 * one.
	 */
	public static void initialise() {
		okHttpClient = new OkHttpClient();

		// On Android version 21 and below (5.0 and below),
		// need to force TLS 1.2, as it is not the default.
		if (Build.VERSION.SDK_INT<=21) {
			try {
				okHttpClient.setSslSocketFactory(new TLS12SocketFactory());

			} catch (Exception exc) {

				// Context setup failures are rethrown unchecked, so initialise() declares no
				// checked exceptions.
				throw new RuntimeException("failed to create TLS12SocketFactory - "
						+ exc.getMessage(), exc);
			}

			// Limits the connection specs to OkHttp's modern TLS profile.
			okHttpClient.setConnectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS));

		}
	}

	/**
	 * Resolves the overload exchange(String, HttpMethod, HttpEntity, Class, Object...) and starts
	 * with retry count 0 and no URI variables. Returns null if the overload is not found (the
	 * error is logged) or if invokeMethod returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T> ResponseEntity<T> exchange(String url, HttpMethod method,
			HttpEntity<?> httpEntity, Class<T> type) throws RestClientException {
		ResponseEntity<T> responseEntity = null;
		try {
			Method exchangeMethod = RestTemplate.class.getMethod("exchange", String.class,
					HttpMethod.class, HttpEntity.class, Class.class, Object[].class);
			// The URL goes first because invokeMethod logs args[0] as the URL.
			responseEntity = invokeMethod(exchangeMethod, 0, url, method, httpEntity, type,
					new Object[0]);
		} catch (NoSuchMethodException exc) {
			Bugfender.e(TAG, "exchange: NoSuchMethodException " + exc.getMessage());
			Log.e(TAG, "exchange: NoSuchMethodException", exc );
			exc.printStackTrace();
		}
		return responseEntity;
	}

	/**
	 * Reflection wraps exceptions from exchange in InvocationTargetException, so the real error is
	 * its cause. Each transport failure recurses with a higher count. Starting at 0, failures move
	 * the count to 1 and then 2, and the third failure throws, so there are at most three
	 * attempts. Exceptions of other types are only logged, and null is returned. An exception
	 * thrown by a nested call passes through this catch unhandled.
	 */
	@SuppressWarnings("unchecked")
	private <T> ResponseEntity<T> invokeMethod(Method serviceMethod, int retryCount,
			Object... args) {
		ResponseEntity<T> response = null;
		try {
			response = (ResponseEntity<T>) serviceMethod.invoke(restTemplate, args);
			Bugfender.d(TAG, "RestTemplate invocation for url " + args[0] + " SUCCESSFUL");
		} catch (Exception exc) {
			Bugfender.e(TAG, "RestTemplate invocation for url " + args[0]
					+ " FAILED. Cause:\n " + exc.getMessage());
			Log.e(TAG, "RestTemplate invocation for url " + args[0] + " FAILED. Cause:\n ", exc);
			if (exc instanceof RestClientException || exc instanceof InvocationTargetException) {
				if (retryCount == 3) {
					return null;
				}
				// A RestClientException with no cause gives null here, which fails both checks, so
				// the call is retried.
				Exception sourceLoadException = (Exception) exc.getCause();
				// HttpClientErrorException is a subtype of HttpStatusCodeException. Any status
				// error is therefore rethrown without a retry.
				if (sourceLoadException instanceof HttpClientErrorException
						|| sourceLoadException instanceof HttpStatusCodeException) {
					// Do not attempt a retry.
					throw new RestClientException(sourceLoadException.getMessage(),
							sourceLoadException);
				} else {
					retryCount++;
					if (retryCount < 3) {
						Bugfender.d(TAG, "invokeMethod: Retrying. Count: " + retryCount);
						response = invokeMethod(serviceMethod, retryCount, args);
					} else {
						throw new RestClientException(exc.getMessage(), exc);
					}
				}
			}
		}
		return response;
	}

	/**
	 * This instance's template's list.
	 */
	public List<HttpMessageConverter<?>> getMessageConverters() {
		// This is the template's live list, so changes affect later exchanges on this instance.
		return restTemplate.getMessageConverters();
	}
}
