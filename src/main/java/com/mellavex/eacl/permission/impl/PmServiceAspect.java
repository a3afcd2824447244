/*
 * Runs as a Spring AOP aspect around PmService methods and passes their arguments to every
 * registered PmServiceListener. Listeners are called before and after the two savePm overloads,
 * and after removeCache. The casts in the advice rely on each overload's argument order.
 */
package com.mellavex.eacl.permission.impl;

import com.mellavex.eacl.permission.Permission;
import com.mellavex.eacl.permission.PmHost;
import com.mellavex.eacl.permission.PmServiceListener;

import java.util.Collection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 系统权限切面类，在权限服务调用前后通知权限监听器
 */
@Component
@Aspect
public class PmServiceAspect {

	/**
	 * With required=false this field stays null when no listener bean exists, which is why every
	 * advice checks it.
	 */
	@Autowired(required = false)
	private PmServiceListener[] listeners;

	public PmServiceAspect() {
	}

	/**
	 * The two savePm overloads are told apart by argument count: (*,*) matches two arguments and
	 * (*,*,*) matches three.
	 */
	@Pointcut("execution(* com.mellavex.eacl.PmService.savePm(*,*))")
	public void methodPointSavePm() {
	}

	@Pointcut("execution(* com.mellavex.eacl.PmService.savePm(*,*,*))")
	public void methodPointSavePmAdd() {
	}

	@Pointcut("execution(* com.mellavex.eacl.PmService.deletePmByResouceId(..))")
	public void methodPointDeletePmByResouceId() {
	}

	@Pointcut("execution(* com.mellavex.eacl.PmService.updatePm(String,..))")
	public void methodPointUpdatePm() {
	}

	@Pointcut("execution(* com.mellavex.eacl.PmService.updatePm(com.mellavex.ecore.repository.PropertySetter,..))")
	public void methodPointUpdatePmBatch() {
	}

	@Pointcut("execution(* com.mellavex.eacl.PmService.addPm(..))")
	public void methodPointAddPm() {
	}

	@Pointcut("execution(* com.mellavex.eacl.PmService.removeCache(..))")
	public void methodPointRemoveCache() {
	}

	@Before("methodPointSavePm()")
	public void beforeSavePm(JoinPoint joinPoint) {
		if (listeners != null) {
			for (PmServiceListener listener : listeners) {
				// The first argument is cast to the host and the second to its permissions; a
				// different argument order would throw ClassCastException.
				listener.beforeSavePm((PmHost) joinPoint.getArgs()[0],
						(Collection<Permission>) joinPoint.getArgs()[1]);
			}
		}

	}

	/**
	 * AfterReturning fires only when savePm returns normally, so listeners are not told about a
	 * save that threw.
	 */
	@AfterReturning("methodPointSavePm()")
	public void afterSavePm(JoinPoint joinPoint) {
		if (listeners != null) {
			for (PmServiceListener listener : listeners) {
				listener.afterSavePm((PmHost) joinPoint.getArgs()[0],
						(Collection<Permission>) joinPoint.getArgs()[1]);
			}
		}
	}

	@Before("methodPointSavePmAdd()")
	public void beforeSavePmAdd(JoinPoint joinPoint) {
		// Casts follow the savePm(String, Collection, Collection) signature: resource id,
		// permissions to save, ids of the new deny permissions.
		if (listeners != null) {
			for (PmServiceListener listener : listeners) {
				listener.beforeSavePm((String) joinPoint.getArgs()[0],
						(Collection<Permission>) joinPoint.getArgs()[1],
						(Collection<String>) joinPoint.getArgs()[2]);
			}
		}
	}

	/**
	 * Like the two-argument case, this runs only after a normal return, with the same three casts.
	 */
	@AfterReturning("methodPointSavePmAdd()")
	public void afterSavePmAdd(JoinPoint joinPoint) {
		if (listeners != null) {
			for (PmServiceListener listener : listeners) {
				listener.afterSavePm((String) joinPoint.getArgs()[0],
						(Collection<Permission>) joinPoint.getArgs()[1],
						(Collection<String>) joinPoint.getArgs()[2]);
			}
		}
	}

	@After("methodPointRemoveCache()")
	public void afterRemoveCache(JoinPoint joinPoint) {
		if (listeners != null) {
			for (PmServiceListener listener : listeners) {
				listener.removeCache();
			}
		}
	}

}
