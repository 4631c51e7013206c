package app.task;

import pay.PayRequest;
import pay.PayResult;

import com.alipay.android.app.exception.AppErrorException;

import common.Callback;

/**
 * 客户端任务执行结果的回调
 * 定义任务执行过程中一些步骤，和任务处理结果的返回
 * 
 *
 */
public interface TaskCallback extends Callback{

	/**
	 * 任务被有效地启动
	 * @param result
	 */
	void onStart(PayResult result);
	/**
	 * 任务的结果对象返回
	 * @param result
	 */
	void onResult(PayRequest request,String resultStatus,String memo,String result, String properties) throws AppErrorException;
	/**
	 * 返回任务执行过程中间结果
	 * 
	 * @param request 上下文
	 * @param task		当前执行的任务
	 */
	void onResponse(PayRequest request,Task task) throws AppErrorException;
	/**
	 * Delivers an exception for the given request context; like the other callbacks it may itself
	 * throw AppErrorException.
	 */
	void onException(PayRequest request,Exception e) throws AppErrorException;
	/**
	 * 向客户端投递数据
	 * @param data
	 */
	void onData(Object data) throws AppErrorException;
	
	/**
	 * 判断当前任务是否已经取消了
	 * @return	如果任务已经取消了，返回为True，否则为False
	 */
	boolean isCancelled() throws AppErrorException;
}
