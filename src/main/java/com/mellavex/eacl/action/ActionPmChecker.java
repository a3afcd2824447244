/*
 * Answers permission queries from client scripts at /eacl/pmcheck, dispatching on the action
 * parameter in jsexecute and writing plain results to the ClientResult writer. getlogininfo
 * returns the login's id, name and admin flag, plus user and organisation JSON when an
 * organisation is set; check, multicheck and getOrgpm return comma-separated "true"/"false"
 * strings from the login's PmChecker, with administrators answered true without any check. An
 * unrecognised action writes nothing, and jsexecute returns null in every case.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.PmChecker;
import com.mellavex.eacl.WebUtils;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/eacl/pmcheck")
public class ActionPmChecker extends Action_Js
{
  private static final Logger	SLF4J	= LoggerFactory.getLogger( ActionPmChecker.class );

  private Login getLogin()
  {
    return WebUtils.getLogin();
  }

  protected String jsexecute( HttpServletRequest req, ClientResult result ) throws Exception
  {
    // Action names are matched case-insensitively; a missing or unknown action produces an empty
    // response.
    String cmd = ( String ) req.getParameter( "action" );
    if ( "getlogininfo".equalsIgnoreCase( cmd ) )
    {
      doGetLogininfo( req, result );
    }
    else if ( "check".equalsIgnoreCase( cmd ) )
    {
      doCheck( req, result );
    }
    else if ( "multicheck".equalsIgnoreCase( cmd ) )
    {
      doMultiCheck( req, result );
    }
    else if ( "getOrgpm".equalsIgnoreCase( cmd ) )
    {
      doGetOrgpm( req, result );
    }
    return null;
  }

  /**
   * 获取登录用户信息 并返回json
   */
  private void doGetLogininfo( HttpServletRequest req, ClientResult result ) throws JSONException
  {
    JSONObject obj = new JSONObject();
    Login login = getLogin();
    obj.put( "LOGINID", login.getId() );
    obj.put( "LOGINNAME", login.getName() );
    obj.put( "ISADMIN", login.isAdmin() );
    // USER and ORG nodes are added only when the login has an organisation.
    if ( login.getOrg() != null )
    {
      parseUserJson( login, obj );
      parseOrgJson( login, obj );
    }
    result.getWriter().write( obj.toString() );
  }

  /**
   * 将用户信息（去掉密码）写入USER节点
   */
  private void parseUserJson( Login login, JSONObject obj ) throws JSONException
  {
    String json = JsonUtils.toJSONString( login.getUserInfo() );
    JSONObject jsonObj = new JSONObject( json );
    // The password field is removed before the user JSON is sent to the client.
    jsonObj.remove( "password" );
    obj.put( "USER", jsonObj );
  }

  /**
   * 将机构信息写入ORG节点
   */
  private void parseOrgJson( Login login, JSONObject obj )
  {
    String json = JsonUtils.toJSONString( login.getOrg() );
    obj.put( "ORG", new JSONObject( json ) );
  }

  /**
   * 权限检查
   */
  protected void doCheck( HttpServletRequest req, ClientResult result )
  {
    // rid and oper are comma-separated; each oper is an operation id, "id-area" with a numeric
    // area (non-numbers become 0), or several of these joined by '&' that must all pass. A single
    // rid applies to every oper, otherwise rids pair with opers by index; for example rid "r1" and
    // oper "view,edit-2" check (r1,view) and (r1,edit,2) and may print "true,false".
    String resourceid = req.getParameter( "rid" );
    SecurityFunc.checkXSSParam( resourceid );// 检查XSS注入
    String oper = req.getParameter( "oper" );
    SecurityFunc.checkXSSParam( oper );// 检查XSS注入
    Login login = getLogin();
    PmChecker pmcheck = login.getPmChecker();

    String[] rids = resourceid.split( "," );
    String[] opers = oper.split( "," );

    String[] res = new String[opers.length];
    int ridLen = rids.length;
    // With one rid any number of opers is allowed; with two rids and three opers this throws.
    if ( ridLen != 1 && rids.length != opers.length )
    {
      ExceptionHandler.throwRuntimeException( "com.mellavex.eacl.action.actionpmchecker.error", "资源id大于1时与操作数不匹配！" );
    }
    if ( login.isAdmin() )
    {
      // 管理员直接授权
      for ( int i = 0 ; i < opers.length ; i++ )
      {
        res[i] = String.valueOf( true );
      }
    }
    else
    {
      // In the single-rid case the rid is resolved once to a ResourceId and reused; with several
      // rids the raw strings are passed to the checker.
      ResourceId rid0 = ResourceUtil.getResource( rids[0] );

      for ( int i = 0 ; i < opers.length ; i++ )
      {
        if ( opers[i].indexOf( '&' ) > -1 )
        {
          // 多操作判断
          String[] operInfo = opers[i].split( "&" );
          // Sub-checks stop at the first failure, so for "view&edit-2" a failing view check leaves
          // edit unchecked and gives false.
          boolean allCheck = true;
          for ( int j = 0 ; j < operInfo.length ; j++ )
          {
            String childOper = operInfo[j];
            if ( childOper.indexOf( '-' ) > -1 )
            {
              String[] childOperInfo = childOper.split( "-" );
              if ( ridLen == 1 )
              {
                allCheck = pmcheck.check( rid0, childOperInfo[0], StrFunc.parseInt( childOperInfo[1], 0 ) );
              }
              else
              {
                allCheck = pmcheck.check( rids[i], childOperInfo[0], StrFunc.parseInt( childOperInfo[1], 0 ) );
              }

            }
            else
            {
              if ( ridLen == 1 )
              {
                allCheck = pmcheck.check( rid0, childOper );
              }
              else
              {
                allCheck = pmcheck.check( rids[i], childOper );
              }

            }
            if ( !allCheck )
            {
              break;
            }
          }
          res[i] = String.valueOf( allCheck );
        }
        else if ( opers[i].indexOf( '-' ) > -1 )
        {
          String[] operInfo = opers[i].split( "-" );
          if ( rids.length == 1 )
          {
            res[i] = String.valueOf( pmcheck.check( rid0, operInfo[0], StrFunc.parseInt( operInfo[1], 0 ) ) );
          }
          else
          {
            res[i] = String.valueOf( pmcheck.check( rids[i], operInfo[0], StrFunc.parseInt( operInfo[1], 0 ) ) );
          }

        }
        else
        {
          if ( rids.length == 1 )
          {
            res[i] = String.valueOf( pmcheck.check( rid0, opers[i] ) );
          }
          else
          {
            res[i] = String.valueOf( pmcheck.check( rids[i], opers[i] ) );
          }

        }
      }
    }
    // Results are written in oper order, one value per oper.
    result.getWriter().print( ArrayFunc.join( res, "," ) );
  }

  /**
   * 批量权限检查：参数rid与oper中的多个值用逗号分隔，oper可带"-操作范围"，
   * 有多个rid时需全部满足，权限判断结果由逗号分隔
   */
  private void doMultiCheck( HttpServletRequest req, ClientResult result )
  {
    // Unlike doCheck, several rids are not paired with opers: each oper must pass on every rid
    // through _checkPm, so the counts need not match, and '&' is not split; for example rid "a,b"
    // with oper "view" gives true only if both a and b allow view.
    String resourceid = req.getParameter( "rid" );
    SecurityFunc.checkXSSParam( resourceid );// 检查XSS注入
    String oper = req.getParameter( "oper" );
    SecurityFunc.checkXSSParam( oper );// 检查XSS注入
    Login login = getLogin();
    PmChecker pmcheck = login.getPmChecker();

    String[] rids = resourceid.split( "," );
    String[] opers = oper.split( "," );

    String[] res = new String[opers.length];

    if ( login.isAdmin() )
    {
      for ( int i = 0 ; i < opers.length ; i++ )
      {
        res[i] = String.valueOf( true );
      }
    }
    else
    {
      for ( int i = 0 ; i < opers.length ; i++ )
      {
        if ( opers[i].indexOf( '-' ) > -1 )
        {
          String[] operInfo = opers[i].split( "-" );
          if ( rids.length == 1 )
            res[i] = String.valueOf( pmcheck.check( rids[0], operInfo[0], StrFunc.parseInt( operInfo[1], 0 ) ) );
          else
            res[i] = String.valueOf( _checkPm( pmcheck, rids, operInfo[0], StrFunc.parseInt( operInfo[1], 0 ) ) );
        }
        else
        {
          if ( rids.length == 1 )
            res[i] = String.valueOf( pmcheck.check( rids[0], opers[i] ) );
          else
            res[i] = String.valueOf( _checkPm( pmcheck, rids, opers[i], 0 ) );
        }
      }
    }
    result.getWriter().print( ArrayFunc.join( res, "," ) );

  }

  /**
   * 检查是否所有资源都满足权限
   */
  private boolean _checkPm( PmChecker pmchecker, String[] rids, String oper, int operArea )
  {
    // Area 0 uses the two-argument check, so an explicit "-0" suffix behaves like no area; an
    // empty rid array yields true.
    for
    (
        int i = 0 ; i < rids.length ; i++
    )
    {
      if ( operArea == 0 )
      {
        if ( !pmchecker.check( rids[i], oper ) )
          return false;
      }
      else
      {
        if ( !pmchecker.check( rids[i], oper, operArea ) )
          return false;
      }
    }
    return true;
  }

  // 功能描述：根据当前登录用户以及机构获取其对机构操作，授权、撤权的权限
  private void doGetOrgpm( HttpServletRequest req, ClientResult result )
  {
    // Administrators get "true,true" whatever oper was requested.
    Login login = getLogin();
    if ( login.isAdmin() )
    {
      // 拥有超级权限
      result.getWriter().print( "true,true" );
      return;
    }
    PmChecker pmcheck = login.getPmChecker();
    String oper = req.getParameter( "oper" );
    SecurityFunc.checkXSSParam( oper );// 检查XSS注入
    String operresult = null;
    // An empty oper checks both rights and writes "grant,deny" results in that order; "grant" or
    // "denygrant" writes one value, and any other value leaves operresult null.
    if ( StrFunc.isNull( oper ) || StrFunc.compareStr( "grant", oper ) )
    {
      // Both rights are checked against the fixed resource id "EACL$16$userorg".
      boolean canauth = pmcheck.check( "EACL$16$userorg", ResourceOper.AUTHORIZE.getOperId() );
      operresult = String.valueOf( canauth );
    }
    if ( StrFunc.isNull( oper ) || StrFunc.compareStr( "denygrant", oper ) )
    {
      boolean denyauth = pmcheck.check( "EACL$16$userorg", ResourceOper.DENYAUTHORIZE.getOperId() );
      operresult = StrFunc.isNull( operresult ) ? String.valueOf( denyauth ) : operresult + "," + String.valueOf( denyauth );
    }
    result.getWriter().print( operresult );
  }
}
