/*
 * Minimal Task built from a Msp-mode Request with null arguments and a new Response; it reports
 * itself as synchronous, with priority 0 and no title.
 */
package app.task;

import com.alipay.android.app.net.Request;
import com.alipay.android.app.net.Response;

import service.ServiceMode;

/**
 * 默认的任务
 * 
 *
 */
public class DefaultTask extends Task{

	protected DefaultTask() {
		super(new Request(null, null, null,ServiceMode.Msp), new  Response());
	}

	@Override
	public boolean isSynchronous() {
		return true;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public String getTitle() {
		return null;
	}
}
