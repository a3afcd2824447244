package com.mellavex.eacl.agent;

import java.util.ArrayList;

/**
 * Drains buffered entries to the repository on each run; entries are added by callers through
 * getBuf while holding its lock.
 */
public class UserAgentRunner implements Runnable {
	private ArrayList<UserAgentInfo> buf=new ArrayList<UserAgentInfo>();//缓存队列
	private UserAgentRepository ua;
	private volatile boolean alive;
	public UserAgentRunner(UserAgentRepository ua){
		this.ua=ua;
		alive=true;
	}
	public ArrayList<UserAgentInfo> getBuf(){
		return buf;
	}
	@Override
	public void run() {
		ArrayList<UserAgentInfo> l = new ArrayList<UserAgentInfo>();
		// The copy is taken under the lock so producers can keep adding while the slow flush runs
		// outside it.
		synchronized (buf) {
			if(buf.isEmpty()){
				return;
			}
			l.addAll(buf);
			// Wakes threads blocked in checkBusy or elsewhere on buf once it is drained.
			buf.notifyAll();
			buf.clear();
		}
		if(!l.isEmpty()){
			ua.flush(l);
		}
	}
	
	/**
	 * Returns early, possibly with maxSize or more entries, if the waiting thread is
	 * interrupted or the runner is stopped.
	 */
	public void checkBusy(int maxSize){//wait on buf while it holds maxSize or more entries
		synchronized(buf){
			while(alive && buf.size()>=maxSize){
				try {
					buf.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			return;
		}
	}
	
	public void stopIt(){
		if(!alive){
			return;
		}
		synchronized(buf){
			// Second check under the lock so concurrent callers stop it only once.
			if(!alive)//保证只执行一次
				return;
			alive=false;
			buf.notifyAll();
			Thread.yield();
		}
	}
}
