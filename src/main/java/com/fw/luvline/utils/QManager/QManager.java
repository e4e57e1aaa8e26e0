/*
 * Runs QTask objects one at a time, in the order they were added. QueueManager appends each task
 * to a first-in-first-out list and starts the head task only when nothing is running. A task
 * reports completion through QTaskListener.onFinish, which drops the head and starts the next
 * task. The isRunning flag and the list are shared without locking, so calls belong on the
 * Handler's thread.
 */
package com.fw.luvline.utils.QManager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.LinkedList;

/*
 * 按顺序逐个执行QTask的任务队列
 */
public class QManager {

	// 队列中的一个任务, 完成后须调用 listener.onFinish()
	public static abstract class QTask {
		/**
		 * The task must call listener.onFinish exactly once. Without that call the queue stalls,
		 * and a second call removes a task that never ran.
		 */
		public abstract void run(QTaskListener listener);
	}

	// 保存QTask的先进先出队列
	private static class QueueObjectList {
		private LinkedList<QTask> mQueue = new LinkedList<>();

		public int size() {
			return mQueue.size();
		}
		// 【往任务队列 添加任务】

		public void add(QTask entry) {
			mQueue.add(entry);
		}
		// 【移除队列表头的任务】

		public void remove() {
			mQueue.remove();
		}
		/* 【返回队列表头的元素】 不移除
		   * - 如果队列为空 返回null
		 */
		public QTask peek() {
			return mQueue.peek();
		}
	}
	/*
	 * QueueManager: 持有QueueObjectList的引用, 往队列末尾添加任务并依次执行
	 */
	public static class QueueManager implements QTaskListener {
		private QueueObjectList mQueueObject;
		/**
		 * With no Looper argument, this Handler binds to the Looper of the thread that builds the
		 * QueueManager, so delayed retries run on that thread.
		 */
		private Handler mHandler = new Handler();
		private final int FIXED_DELAY_TIME = 1500;
		private boolean isRunning = false;

		public QueueManager() {
			mQueueObject = new QueueObjectList();
		}

		public void add(QTask entry) {
			mQueueObject.add(entry);
			// Only the first entry added to an idle queue starts execution; later entries wait for
			// onFinish to chain to them.
			if (mQueueObject.size() <= 1 && !isRunning) {
				startNext();
			}
		}

		private void startNext() {
			if (isRunning) {// 另一个QTask正在执行, 延迟后重试
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startNext();
					}
				}, FIXED_DELAY_TIME);
			} else {
				// 执行队列表头的任务
				QTask mTask = mQueueObject.peek();
				if (mTask != null) {
					isRunning = true;
					mTask.run(this);
				}
			}

		}

		// 当QTask完成工作
		public void onFinish() {
			// 移除已完成的任务, 再启动下一个
			isRunning = false;
			// The head is removed before startNext peeks again; otherwise the finished task would
			// run a second time.
			mQueueObject.remove();

			startNext();
		}

	}

	/**
	 * 以Service方式启动队列
	 */
	private static class QueueManagerService extends Service implements QManagerListner{		
	private boolean isRunning = false;
	private QueueManager mQManager ;
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!isRunning){
			isRunning = true;
			mQManager.startNext();
		}
		return START_NOT_STICKY;
	}
	public IBinder onBind(Intent intent) {
		return null;
	}
	// 添加QTask到队列
	@Override
	public void onAdd(QTask entry) {
		mQManager.add(entry);				
	}

}
	
	/**
	 * 添加QTask的接口
	 */
	public interface QManagerListner{
		public void onAdd(QTask entry);
	}

	/**
	 * 监听一个 QTask 是否完成
	 */
	public interface QTaskListener {
		public void onFinish();
	}
}
