package com.soltavex.support.ble.session

import com.soltavex.support.ble.core.AsyncCallback
import com.soltavex.support.ble.core.ICommand
import com.soltavex.support.ble.core.IDispatcher
import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.IResponse
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.NotifyCallback
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.utils.AppExecutors
import java.util.concurrent.TimeoutException

/**
 * One call of one or more commands on a session. [execute] sends them in turn on the calling
 * thread and waits for each answer, trying each command up to retry + 1 times; the result is the
 * last command's. [enqueue] does the same on the dispatcher's thread and reports on the main
 * thread. [subscribe] sends nothing: it delivers every later answer on the command's slot.
 */
class SessionCall<T>(
    private var session: ISession,
    private val commands: List<ICommand<T>>
) : ISessionCall<T> {

    private var dispatcher: IDispatcher = Dispatcher.DEFAULT
    private var sendInterval = 0L
    private var retry = DEFAULT_RETRY
    private var timeout = DEFAULT_TIMEOUT
    private var retryInterval = 0L
    private var asyncTimeout = DEFAULT_ASYNC_TIMEOUT

    @Volatile
    private var cancelled = false
    private var subscription: Pair<IResponse, IResponse.ResponseCall>? = null

    override fun dispatcher(dispatcher: IDispatcher): ISessionCall<T> = apply { this.dispatcher = dispatcher }

    override fun session(session: ISession): ISessionCall<T> = apply { this.session = session }

    override fun sendInterval(interval: Long): ISessionCall<T> = apply { sendInterval = interval }

    override fun retry(retry: Int): ISessionCall<T> = apply { this.retry = retry }

    override fun timeout(timeout: Long): ISessionCall<T> = apply { this.timeout = timeout }

    override fun retryInterval(interval: Long): ISessionCall<T> = apply { retryInterval = interval }

    override fun asyncTimeout(timeout: Long): ISessionCall<T> = apply { asyncTimeout = timeout }

    override fun subscribe(callback: NotifyCallback<T>) {
        val command = commands.last()
        val response = session.getResponse(slotOf(command))
        val listener = object : IResponse.ResponseCall {
            override fun onResult(buffer: ByteArray) {
                if (cancelled) {
                    return
                }
                val data = Resp(command.onResult(buffer))
                AppExecutors.MAIN_THREAD.execute { callback.onSuccess(this@SessionCall, data) }
            }
        }
        subscription = response to listener
        (response as? Response)?.subscribers?.add(listener)
    }

    /**
     * Sends the commands, then reports every answer on the last command's slot until
     * [asyncTimeout] passes without one.
     */
    override fun asyncCall(callback: AsyncCallback<T>) {
        dispatcher.enqueue {
            val started = run() != null
            AppExecutors.MAIN_THREAD.execute { callback.onStarted(started) }
            if (!started) {
                return@enqueue
            }
            val command = commands.last()
            val response = session.getResponse(slotOf(command))
            while (!cancelled) {
                response.reset()
                if (!response.await(asyncTimeout)) {
                    AppExecutors.MAIN_THREAD.execute { callback.onTimeout() }
                    return@enqueue
                }
                val data = Resp(command.onResult(response.result))
                AppExecutors.MAIN_THREAD.execute { callback.onReceiving(this, data) }
            }
            AppExecutors.MAIN_THREAD.execute { callback.onReceived() }
        }
    }

    override fun enqueue(callback: SessionCallback<T>?) {
        dispatcher.enqueue {
            val result = try {
                run()
            } catch (e: Exception) {
                AppExecutors.MAIN_THREAD.execute { callback?.onFailure(this, e) }
                return@enqueue
            }
            AppExecutors.MAIN_THREAD.execute {
                if (result != null) {
                    callback?.onSuccess(this, result)
                } else {
                    callback?.onFailure(this, TimeoutException("no response in $timeout ms"))
                }
            }
        }
    }

    /** Returns a null result when an answer did not come in time. */
    override fun execute(): IResp<T> = run() ?: Resp(null)

    override fun cancel() {
        cancelled = true
        subscription?.let { (response, listener) -> (response as? Response)?.subscribers?.remove(listener) }
        subscription = null
    }

    /**
     * Null when a command got no answer after all its tries, the link was closed, or the call was
     * cancelled.
     */
    private fun run(): IResp<T>? {
        var last: IResp<T>? = null
        for ((index, command) in commands.withIndex()) {
            if (index > 0 && sendInterval > 0) {
                Thread.sleep(sendInterval)
            }
            last = send(command) ?: return null
        }
        return last
    }

    private fun send(command: ICommand<T>): IResp<T>? {
        for (attempt in 0..maxOf(retry, 0)) {
            // Nothing is sent on a closed link: the call fails at once instead of waiting.
            if (cancelled || !session.isConnect) {
                return null
            }
            if (attempt > 0 && retryInterval > 0) {
                Thread.sleep(retryInterval)
            }
            val response = session.send(command)
            if (command.isNoResponse) {
                return Resp(null)
            }
            if (response.await(timeout)) {
                return Resp(command.onResult(response.result))
            }
        }
        return null
    }

    private fun slotOf(command: ICommand<T>): Int =
        if (command.responseCmd != 0) command.responseCmd else command.cmd

    companion object {
        const val DEFAULT_RETRY = 2
        const val DEFAULT_TIMEOUT = 3000L
        const val DEFAULT_ASYNC_TIMEOUT = 10000L
    }
}
