/*
 * Runs a fixed pool of worker threads that each take requests from one bounded in-memory queue and
 * pass them to the subclass's processRequest. Callers set the name and sizes through the setters,
 * call init to build the queue and pool and start the workers, feed work through enqueueRequest,
 * and call destroy to stop. All workers share the isActive flag, and it is the only loop condition
 * in run, so clearing it ends every worker after its current request. getInfo and getJOInfo report
 * the same state as text and as JSON.
 */
package nett.server.st.controller;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nett.server.st.AppNettServer;
import nett.server.st.game.exception.RequestQueueFullException;
import nett.server.st.game.message.IRequest;
import nett.server.st.game.scheduler.NamedThreadFactory;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractController implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(AbstractController.class);

    protected Object id;
    protected String name;
    protected BlockingQueue<IRequest> requestQueue;
    protected ExecutorService threadPool;
    protected int threadPoolSize = -1;	// threadpool of xulyRequest -> create processor
    /**
     * Extra pool threads on top of threadPoolSize: init sizes the pool as the sum of the two, but
     * initThreadPool submits run only threadPoolSize times.
     */
    protected int threadEvenLoop= 0;
    protected volatile int maxQueueSize = -1; //so luong hang doi trong bo nho cho xy ly request
    protected volatile boolean isActive = false; //controller co hoat dong hay khong

    private volatile int threadId = 1;

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Every pool thread runs this same loop, because initThreadPool submits this one object
     * threadPoolSize times. An exception from processRequest is logged and the loop goes on to the
     * next request, so one bad request does not end a worker.
     */
    public void run() {
    	while (isActive) {
    		IRequest request = null;
            try {
                // Blocks until a request arrives; destroy interrupts a worker waiting here.
                request = requestQueue.take();
                processRequest(request);
            } catch (InterruptedException e) {
            	// Only this worker stops, but clearing the shared flag makes every other worker
            	// leave its loop after its current request. An interrupt from destroy is not an error.
            	isActive = false;
                if (!threadPool.isShutdown()) log.error("InterruptedException>>>>>>>>>>>>>>>>>>>Controller main loop was interrupted ==>>>> " + e.getMessage(), e);
            } catch (Exception e) {
                log.error( "Throwable===================AbstractController run ==>>>> " + e.getMessage()
                        + "\r\n ||| "+request.getId()+" - "+request.getContent().toString(), e );
            }
        }
        log.info("Controller worker threads stopped: " + this.getClass().getName());
    }

    public abstract void processRequest(IRequest request) throws Exception;

    /**
     * Initialize an AbstractController and its thread pool.
     */
    public void init() {
        if (isActive) {
            throw new IllegalArgumentException( "Object is already initialized. Destroy it first!" );
        }

        // All three sizes must be at least 1 before anything is built; with threadPoolSize 4,
        // threadEvenLoop 1 and maxQueueSize 500, the pool gets 5 threads and the queue holds up to
        // 500 requests.
        if (threadPoolSize < 1) {
            throw new IllegalArgumentException("Illegal value for a thread pool size: " + threadPoolSize);
        }
        if(threadEvenLoop < 1) {
        	throw new IllegalArgumentException("Illegal value for a thread Evenloop size: " + threadEvenLoop);
        }
        if (maxQueueSize < 1) {
            throw new IllegalArgumentException("Illegal value for max queue size: " + maxQueueSize);
        }

        // The queue must exist before any worker starts, because run calls take on it at once.
        requestQueue = new LinkedBlockingQueue<IRequest>(maxQueueSize);
        NamedThreadFactory factory = new NamedThreadFactory(name);
        threadPool = Executors.newFixedThreadPool(threadPoolSize + threadEvenLoop, factory);

        // isActive must be true before initThreadPool runs, or each worker would find its loop
        // condition false and return at once.
        isActive = true;
        initThreadPool();

        log.info(String.format("-- Started thread: %s -- %d -- Msg Queue: %d/%d",
                this.getName(), this.getThreadPoolSize(), this.getQueueSize(), this.getMaxQueueSize())
        );
    }

    /**
     * Destroy the AbstractController and terminates its thread pool.
     */
    public void destroy() {
        // shutdownNow interrupts the workers, so one blocked in take stops too.
        isActive = false;
        threadPool.shutdownNow();
        log.info("Controller "+ name + " stopping: " + this.getClass().getName()
                + ", Unprocessed tasks: " + requestQueue.size()
                + " finish: "+threadPool.isShutdown()
                +"/"+threadPool.isTerminated());
        // Clearing after shutdown drops requests that were queued but never taken; the unprocessed
        // count logged just above is how many were dropped.
        requestQueue.clear();
    }

    /**
     * Start worker class in the pool.
     * This way the threadpool will handle the tasks when they come and basically the controller
     * will never create a new thread after the initial creation of the threadpool object.
     */
    protected void initThreadPool() {
        for (int j = 0; j < threadPoolSize; j++) {
            threadPool.execute( this );
        }
    }

    /**
     * Does not block: the bounded queue's add throws IllegalStateException when full, and that
     * becomes RequestQueueFullException for the caller. With maxQueueSize 100 and 100 requests
     * waiting, each call throws until a worker takes one.
     */
    public void enqueueRequest(IRequest request) throws RequestQueueFullException {
        try {
            requestQueue.add(request);
        } catch (IllegalStateException e) {
            log.info("Controller: " + name + " is full");
            throw new RequestQueueFullException("Controller: " + name + " is full");
        }
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    /**
     * The size is taken only while the current value is below 1, so the first valid value sticks;
     * from -1, setting 4 gives 4 and a later 8 is ignored, even across destroy and init.
     */
    public void setThreadPoolSize(int threadPoolSize) {
        if (this.threadPoolSize < 1)
            this.threadPoolSize = threadPoolSize;
    }

    public void setThreadEvenLoop(int threadEvenLoop) {
        if (this.threadEvenLoop == 0)
            this.threadEvenLoop = threadEvenLoop;
    }

    public int getQueueSize() {
        return requestQueue.size();
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Unlike the other setters this always applies, but the queue capacity is fixed when init
     * builds the queue, so a new value only takes effect at the next init.
     */
    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public boolean getActive() {
        return isActive;
    }
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    public void debugRequestQueue() {
        log.debug("active: "+getActive()
        +" QueueSize: "+getQueueSize()+" / maxQueueSize: "+maxQueueSize
        +" / users: "+AppNettServer.getInstance().getSessionManager().getCount());
    }

    /**
     * Needs init to have run, since it reads threadPool and requestQueue directly; lines are
     * joined with CRLF plus an HTML line break so the text reads in a log and on a page.
     */
    public String getInfo() {
		String CRLF = "\r\n <br>";
		String info = CRLF;
		info += " id: " + getId() + CRLF;
		info += " name: " + getName() + CRLF;
		info +=" active: " + getActive() +CRLF;
		info +=" threadId: "+getThreadId() +CRLF;
		info +=" threadPoolSize: "+getThreadPoolSize() +CRLF;
		info +=" executorService: "+threadPool+CRLF;
		info +=" threadEvenLoop: "+threadEvenLoop + CRLF;
		info +=" threadPool isShutdown: "+threadPool.isShutdown()+" - isTerminated: "+threadPool.isTerminated()+CRLF;
		info +=" remainingCapacity: "+requestQueue.remainingCapacity()+CRLF;
		info +=" QueueSize: "+getQueueSize()+" / maxQueueSize: "+maxQueueSize +CRLF;
		info += " users: "+AppNettServer.getInstance().getSessionManager().getCount();
		return info;
	}

	/**
	 * Holds the same fields as getInfo; threadEvenLoop is stored as a string with a trailing dot
	 * and threadPool as its toString text.
	 */
	public JSONObject getJOInfo() {
		JSONObject jO = new JSONObject();
		jO.put("id", getId());
		jO.put("name", getName());
		jO.put("active", getActive());
		jO.put("threadId", getThreadId());
		jO.put("threadPoolSize", getThreadPoolSize());
		jO.put("executorService", threadPool.toString());
		jO.put("threadEvenLoop", threadEvenLoop+".");
		jO.put("isShutdown", threadPool.isShutdown());
		jO.put("isTerminated", threadPool.isTerminated());
		jO.put("remainingCapacity", requestQueue.remainingCapacity());
		jO.put("queueSize", getQueueSize());
		jO.put("maxQueueSize", maxQueueSize);
		jO.put("userCount", AppNettServer.getInstance().getSessionManager().getCount());
		return jO;
	}
}
