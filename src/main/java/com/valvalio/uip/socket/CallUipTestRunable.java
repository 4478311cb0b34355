/*
 * Each instance makes one UIP call with fixed head and parameter values and compares the
 * SERIALNUMBER header of the reply with orgNumber. It prints a mismatch together with the full
 * reply, or a success line tagged index_i. The latch is counted down in finally, so a waiting
 * driver is released even when the call fails. main starts 50 such threads on one latch and prints
 * the total time.
 */
package com.valvalio.uip.socket;

import com.valvalio.uip.base.UIPIn;
import com.valvalio.uip.base.UIPOut;
import com.ralsarex.appframework.data.DataMap;

import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

public class CallUipTestRunable implements Runnable {

	private String message;
	private String orgNumber;
	private int index;
	private CountDownLatch latch;

	@Override
	public void run() {
		try {
			// Runs exactly once; i appears only in the printed index_i tag.
			for (int i = 1; i <= 1; i++) {
				UIPIn uipIn = new UIPIn();
				// 设置应用接口头信息属性
				uipIn.putHead("BIZ_CODE", "BESPX01");
				uipIn.putHead("TRANS_CODE", "TESPX01");
				// 设置模板参数
				uipIn.putParam("STAFF_ID", "teststaff");
				uipIn.putParam("CHAN_ID", "E003");
				uipIn.putParam("PASS", "PASSWORD_PLACEHOLDER");
				uipIn.putParam("REQ_STAFF", "ITFWEB000");
				uipIn.putParam("SERIAL_NUMBER", "15100000000");
				try {
					UIPOut uipOut = uipIn.callUIP();
					String returnSerialNumber = ((DataMap) uipOut
							.getHeaderInfoMap()).getString("SERIALNUMBER");
					// orgNumber must be set before run, or this throws and the outer catch prints
					// it. A null returned number counts as a mismatch.
					if (!this.orgNumber.equals(returnSerialNumber)) {
						// 返回的号码与请求的不一致，说明调用结果不同步
						System.err.println(this.orgNumber + "--------------"
								+ "信息不同步，出现错误" + "----------"
								+ uipOut.getReMap());
					} else {
						System.out.println(this.index + "_" + i + "----------------"
								+ "线程同步调用正确,继续执行------------" + this.index + "_" + i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Must run on every path; a thread that skipped it would leave latch.await blocked
			// forever.
			latch.countDown();
		}

	}

	

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	

	public CountDownLatch getLatch() {
		return latch;
	}

	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}

	public static void main(String[] args) {
		long startTime = System.currentTimeMillis();
		String message = "";
		int threadNum = 50;
		Scanner console = new Scanner(System.in);
		System.out.println("输入报文:");
		message = console.next().trim();
		ThreadGroup threadGroup = new ThreadGroup("MyThreadGroup");
		// The count equals threadNum, so await returns only after every started thread finishes
		// run.
		CountDownLatch latch = new CountDownLatch(threadNum);
		for (int i = 1; i <= threadNum; i++) {
			CallUipTestRunable testRun = new CallUipTestRunable();
			testRun.setIndex(i);
			testRun.setMessage(message);
			testRun.setOrgNumber("15100000000");
			testRun.setLatch(latch);
			Thread thread = new Thread(threadGroup, testRun);
			thread.setDaemon(true);
			thread.start();
		}
		try {
			latch.await();
			long endTime = System.currentTimeMillis();
			long timeInterval = endTime - startTime;
			System.err.println("总耗时:" + timeInterval + "ms," + timeInterval / 1000
					+ "s");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
