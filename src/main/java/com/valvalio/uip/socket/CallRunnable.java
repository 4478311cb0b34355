/*
 * Console load test: reads one message token, then each round starts 250 daemon CallUipTestRunable
 * threads sharing one latch, waits until all have counted down, prints the elapsed time, sleeps
 * for interval and repeats forever.
 */
package com.valvalio.uip.socket;

import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

public class CallRunnable implements Runnable {

	/**
	 * Pause between rounds in milliseconds; 30000 ms matches the 30 seconds in the printed text.
	 */
	private long interval = 30000;
	
	
	public static void main(String[] args) {
		Thread thread=new Thread(new CallRunnable());
		thread.start();
	}

	public void run() {
		int count = 1;
		String message = "";
		Scanner console = new Scanner(System.in);
		System.out.println("输入报文:");
		message = console.next().trim();
		System.err
				.println("====================开始跑第1个应用=======================");
		while (true) {
			try {
				long startTime = System.currentTimeMillis();
				ThreadGroup threadGroup = new ThreadGroup(Thread
						.currentThread().getName());
				// The count must equal the number of threads started, or await returns early or
				// never returns.
				CountDownLatch latch = new CountDownLatch(250);
				for (int i = 1; i <= 250; i++) {
					CallUipTestRunable testRun = new CallUipTestRunable();
					testRun.setIndex(i);
					testRun.setMessage(message);
					testRun.setOrgNumber("15100000000");
					testRun.setLatch(latch);
					Thread thread = new Thread(threadGroup, testRun);
					thread.setDaemon(true);
					thread.start();
				}
				latch.await();
				long endTime = System.currentTimeMillis();
				long timeInterval = endTime - startTime;
				System.err.println("总耗时:" + timeInterval + "ms,"
						+ timeInterval / 1000 + "s");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					System.err
							.println("====================休息30秒，继续跑第"
									+ (++count)
									+ "个应用=======================");
					Thread.sleep(interval);
					System.err
							.println("========================================================================");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}

}
