/*
 * Base of client tasks: the constructor keeps the given request and response, and each subclass
 * says whether it runs synchronously, what its priority is and what its title is.
 */
package app.task;

import com.alipay.android.app.net.Request;
import com.alipay.android.app.net.Response;

/**
 * 客户端任务: a request to the payment service and the response it fills in.
 */
public abstract class Task {

	protected Request mRequest;
	protected Response mResponse;

	protected Task(Request request, Response response) {
		mRequest = request;
		mResponse = response;
	}

	/**
	 * @return 任务是否同步执行
	 */
	public abstract boolean isSynchronous();

	/**
	 * @return 任务的优先级
	 */
	public abstract int getPriority();

	/**
	 * @return 任务的标题
	 */
	public abstract String getTitle();
}
