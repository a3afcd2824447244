/*
 * Handles the login controller: a request carrying a login id is authenticated on the server, then
 * redirected to a local url, a forward target or the configured index page. A request without an
 * id gets a login view prepared with branding, version and verify-code attributes, or a redirect
 * to a configured login url. Logout writes a log record, ends the login and redirects or returns
 * the login view. Static helpers let other code send an unauthenticated request to the login page,
 * remembering the requested page in the session, and reset the session.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.agent.entity.OSystemEntity;
import com.mellavex.eacl.log.ElxxModuleOperationRegistory;
import com.mellavex.eacl.login.LoginForwardContainer;
import com.mellavex.eacl.login.LoginState;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.ecore.log.LogService;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.ecore.server.ServerVersion;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eweb.themes.ThemesConfig;
import com.mellavex.exception.IllegalParameterException;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.useragent.DeviceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Both handler methods are private and are reached only through request mapping; logout is chosen
 * over login when the action=logout parameter is present.
 */
@Controller
@RequestMapping(value = "/eacl/login")
public class ActionLogin
{
  /** 受保护的页面请求时session中通过此属性传递目标url */
  public static final String	ESENFACE_LOGIN_FOR_PAGE	= "esenface_login_for_page";
  /**
   * Finds a page name ending in .do or .jsp that is not followed by another word character, for
   * example "index.jsp?x=1" matches but "page.doc" does not; loginForward uses this to decide
   * between a redirect and a view name.
   */
  public static final String	REGEX_URL				= "[\\w\\d]*\\.(do|jsp)(?![\\w\\d])";
  public static final Pattern	URL_PATTERN				= Pattern.compile(REGEX_URL);

  @Autowired
  private LogService			logService;

  @Autowired
  private UkeyService			us;

  @Autowired
  private ServerConfiguration	serConf;

  @Autowired
  private ServerChecker			serverCheck;

  @Autowired
  private UserPwdSecurityMgr	pwdSecMgr;

  /**
   * Returns either a view name or null after the response has already been redirected.
   */
  @RequestMapping
  private String login( HttpServletRequest req, HttpServletResponse res ) throws Exception
  {
    // 请求中带有登录id时自动登录，否则转向登录页
    String id = SecurityFunc.checkIdentifier( req, "loginid" );
    if ( StrFunc.isNull( id ) )
    {
      // "loginid" takes priority; "id" is read only when "loginid" is empty.
      id = SecurityFunc.checkIdentifier( req, "id" );
    }
    id = SecurityFunc.filter( id );
    if ( !StrFunc.isNull( id ) )
    {
      String pw = req.getParameter( "pw" );
      SecurityFunc.checkXSSParam( pw );
      // The password is read raw apart from the XSS check and passed as-is to the server login.
      return autoLogin( id, pw, req, res );
    }
    return loginForward( req, res );
  }

  /**
   * 自动登录
   */
  private String autoLogin( String id, String pw, HttpServletRequest req, HttpServletResponse res ) throws Exception
  {
    Login login = getLogin();

    // Server login is skipped when the session is already logged in as the same id, so a repeated
    // link with the same id only redirects.
    if ( !login.isLogined() || !StrFunc.compareStr( id, login.getId() ) )
    {
      Calendar start = Calendar.getInstance();
      String exDetail = "";
      Exception ex = null;
      // Starts as a password failure so the state logged is never left unset if loginServer throws
      // before returning.
      LoginState _logined = LoginState.STATE_PWDFAIL;
      try
      {
        _logined = login.loginServer( id, pw ); // 先在服务器端登录
      }
      catch ( Exception e )
      {
        // Clears any partial login before the failure is recorded as a server failure.
        login.loginOut( 0 );
        e.printStackTrace();
        _logined = LoginState.STATE_SERVERFAIL;
        exDetail = e.getLocalizedMessage();
        ex = e;
      }

      // Logged for every attempt, success or not, before the outcome decides the response.
      addLoginLog( login, id, _logined, start, ex );
      if ( _logined != LoginState.STATE_SUC )
      {
        return loginForward( req, res ); // 服务器认证失败则转向登录页
      }
    }

    // 可以根据forward转向执行页面
    String url = SecurityFunc.checkHttpHeader( req, "url" );
    if ( !StrFunc.isNull( url ) && isLocalUrl( req, url ) )
    {
      // Sets a P3P policy header only on this redirect, not on the forward redirect below.
      res.addHeader( "P3P", "CP=\"IDC DSP COR CURa ADMa OUR IND PHY ONL COM STA\"" );
      res.sendRedirect( url );
      return null;
    }
    String forward = req.getParameter( "forward" );
    forward = SecurityFunc.filter( forward );
    SecurityFunc.checkXSSParam( forward );
    // With no configured index and an empty context path this yields "/welcome.do"; a configured
    // index such as "main.do" becomes contextPath + "/main.do".
    String defautindex = req.getContextPath() + StrFunc.ensureStartWith( StrFunc.isNull( serConf.getServerindex() ) ? "welcome.do" : serConf.getServerindex(), "/" );
    // A forward that is empty or points off this host falls back to the default index.
    forward = (StrFunc.isNull( forward ) || !isLocalUrl( req, forward )) ? defautindex : forward;
    res.sendRedirect( forward );
    return null;
  }

  private Login getLogin()
  {
    return WebUtils.getLogin();
  }

  /**
   * Accepts only urls that stay on this server: rooted paths, relative urls without a scheme, or
   * absolute urls whose host equals the request's server name.
   */
  private static boolean isLocalUrl( HttpServletRequest req, String url )
  {
    if ( url.startsWith( "/" ) )
    {
      // "/a.do" passes, while "//other.host/x" and "/\x" are rejected because browsers can read
      // them as another host.
      return !url.startsWith( "//" ) && !url.startsWith( "/\\" );
    }
    try
    {
      URI uri = new URI( url );
      return uri.getHost() == null ? uri.getScheme() == null : uri.getHost().equalsIgnoreCase( req.getServerName() );
    }
    catch ( URISyntaxException e )
    {
      // A url that does not parse is treated as not local, so the caller falls back to its
      // default.
      return false;
    }
  }

  @RequestMapping(params = "action=logout")
  private String logout( HttpServletRequest req, HttpServletResponse res ) throws IOException
  {
    Login login = getLogin();
    // The logout log and loginOut run only when someone is logged in; the redirect logic below
    // runs either way.
    if ( login != null && login.isLogined() )
    {
      Calendar start = Calendar.getInstance();
      addLogoutLog( login, start );
      login.loginOut( 0 );

      // The flag is rewritten to "true" only when it is already present in the session.
      String freeaccloginout = ( String ) req.getSession().getAttribute( "freeaccloginout" );
      if ( !StrFunc.isNull( freeaccloginout ) )
      {
        req.getSession().setAttribute( "freeaccloginout", "true" );
      }
    }
    // Unlike autoLogin, the logout redirect url comes from the request parameter, not from a
    // header.
    String url = req.getParameter( "url" );
    url = SecurityFunc.filter( url );
    if ( !StrFunc.isNull( url ) && isLocalUrl( req, url ) )
    {
      res.sendRedirect( url );
      return null;
    }
    // 转发
    return loginForward( req, res );
  }

  /**
   * Fills request attributes for the login page, then returns the view name, or redirects and
   * returns null.
   */
  private String loginForward( HttpServletRequest req, HttpServletResponse res )
  {
    String loginurl = serConf.getLoginurl();
    loginurl = SecurityFunc.filterUrl( loginurl );

    // The ukey option shows only when the service is configured for it and the server check
    // reports a ukey.
    req.setAttribute( "ukeyenabled", String.valueOf( us.isUseUkey() && serverCheck.hasUkey() ) );
    req.setAttribute( "copyright", serConf.getCopyright() );

    String defaultcompanyname = I18N.getString( "com.mellavex.eacl.action.actionlogin.companyname", "示例单位" );

    // An empty configured company name falls back to the localized default.
    String companyname = ( String ) serConf.getProperty( "companyname", String.class, "" );
    companyname = StrFunc.isNull( companyname ) ? defaultcompanyname : companyname;
    req.setAttribute( "companyname", companyname );

    req.setAttribute( "homepage", serConf.getHomepage() );

    // 设置页面logo
    String headImg = getPicPath( "login_head_logo", "eacl/themes/{0}/images/lg-logo.png" );
    // Each image path comes from getPicPath, which prefers a direct configured path over an i18n
    // key.
    req.setAttribute( "login_head_logo", headImg );
    // 设置背景图片
    String contentImg = getPicPath( "layout_login_content", "eacl/themes/{0}/images/lg_back.png" );
    req.setAttribute( "layout_login_content", contentImg );
    // 登陆页的文字图片
    String textImg = getPicPath( "lg_back_text", "eacl/themes/{0}/images/lg_back_text.png" );
    req.setAttribute( "lg_back_text", textImg );

    req.setAttribute( "ver", serverCheck.getStandard() + " " + ServerVersion.getInstance().getVersionDesc() );
    req.setAttribute( "verifycode", pwdSecMgr.getCurrentpwd().getPwdverifyimagetimes() ); // 是否需要登录验证码
    // With no stored state the value parses to the default 1, giving errortimes 0; any other
    // stored number gives 1 and shows the error hint.
    req.setAttribute( "errortimes", StrFunc.parseInt( req.getSession( true ).getAttribute( "jslogin_lastloginstate" ), 1 ) == 1 ? 0 : 1 ); // 判断是否出现登录错误提示的标志位

    // 此处专门处理微信登录
    Login login = WebUtils.getLogin();
    // Mobile and tablet clients get the mobile login view regardless of any configured login url.
    OSystemEntity osInfo = login.getUserAgent().getOsInfo();

    if ( osInfo != null )
    {
      String device = osInfo.getDeviceType();
      if ( DeviceType.MOBILE.getName().equalsIgnoreCase( device ) || DeviceType.TABLET.getName().equals( device ) )
      {
        return "emobportal/weixin/login";
      }
    }

    // No configured login url means the login view of the current theme is used.
    if ( StrFunc.isNull( loginurl ) )
    {
      return ThemesConfig.getTheme( WebUtils.getTheme() ).getLoginurl();
    }
    else
    {
      // A url naming a .do or .jsp page is redirected to; anything else is returned as a view
      // name.
      Matcher matcher = URL_PATTERN.matcher( loginurl );
      if ( matcher.find() )
      {
        try
        {
          // Portal login urls are prefixed with "eportal/" before being joined to the context
          // path.
          if ( loginurl.startsWith( "pcportal/loginportal.do?portalid=" ) )
            loginurl = "eportal/" + loginurl;
          res.sendRedirect( WebUtils.getContextPath( req ) + loginurl );
        }
        catch ( IOException e )
        {
          e.printStackTrace();
        }
        // Null is returned even when the redirect threw an IOException.
        return null;
      }
      else
      {
        return loginurl;
      }
    }
  }

  /**
   * Refuses to run twice in one request: if the target-page attribute is already set on the
   * request, it throws instead of redirecting again.
   */
  public static void sendRedirectToLoginPage( HttpServletRequest httpRequest, HttpServletResponse httpResponse ) throws ServletException, IOException
  {
    // 这里有可能出现会话失效，把当前的请求页面存到session中作为登录跳转页面使用
    // 为系统登录提供服务，其它程序不可以使用该用处及属性esenface_login_for_page
    if ( httpRequest.getAttribute( ESENFACE_LOGIN_FOR_PAGE ) != null )
    {
      // 防止循环请求：ESENFACE_LOGIN_FOR_PAGE已在请求上设置时，
      // 再一次跳到登录页面会死循环。
      throw new IllegalParameterException( new UnsupportedOperationException( "need login!" ) );
    }
    // The saved target includes the query string whenever WebUtils returns one.
    String uri = httpRequest.getRequestURI();
    String params = WebUtils.getQueryString( httpRequest );
    if ( params != null )
    {
      uri += params;
    }
    // The leading "/" is removed before comparing with the configured index, so "/welcome.do"
    // equals "welcome.do" and is not stored.
    if ( !StrFunc.compareStr( StrFunc.ensureNotStartWith( uri, "/" ), SpringContextHolder.getBean( ServerConfiguration.class ).getServerindex() ) )
    {
      // 当前地址如果和root一样的话，就不记录当前地址了。
      httpRequest.getSession().setAttribute( ESENFACE_LOGIN_FOR_PAGE, uri );
    }
    // A non-empty url from the forward container wins over the default login page.
    LoginForwardContainer container = SpringContextHolder.getBean( LoginForwardContainer.class );
    if ( container != null )
    {
      String sendUrl = container.forwardLogin();
      if ( !StrFunc.isNull( sendUrl ) )
      {
        httpResponse.sendRedirect( sendUrl );
        return;
      }
    }
    httpResponse.sendRedirect( WebUtils.getContextPath( httpRequest ) + "eacl/login.do" );
  }

  /**
   * Successful attempts get a success caption; failures get a detail holding the exception message
   * or, without an exception, the login state's own detail.
   */
  public void addLoginLog( Login login, String id, LoginState loginresult, Calendar start, Exception e )
  {
    String caption = "";
    String detail = "";
    if ( loginresult.isSuccess() )
    {
      caption = I18N.getString( "com.mellavex.eacl.action.actionlogin.userloginsuccess", "用户{0}登录。", I18N.getDefaultLocale(), new Object[] { id } );
      detail = caption;
    }
    else
    {
      caption = I18N.getString( "com.mellavex.eacl.action.actionlogin.userloginfail", "用户{0}登录失败。", I18N.getDefaultLocale(), new Object[] { id } );
      String exMsg = ( e != null ) ? StrFunc.exceptionMsg2str( e ) : loginresult.getDetail( true );
      detail = I18N.getString( "com.mellavex.eacl.action.actionlogin.userlogindetailfail", "用户{0}登录失败,失败原因：{1}", I18N.getDefaultLocale(), new Object[] { id, exMsg } );
    }

    // Password failures go only to the slf4j error log, after checkLogDesc; every other result,
    // success included, is written to the operation log service.
    if ( loginresult == LoginState.STATE_PWDFAIL )
    {
      LoggerFactory.getLogger( ActionLogin.class ).error( SecurityFunc.checkLogDesc( null, detail.toString() ) );
    }
    else
    {
      logService.create().info().start( start.getTimeInMillis() ).end( System.currentTimeMillis() ).desc( caption ).detail( detail.toString() ).op( ElxxModuleOperationRegistory.ElxxLogOperation.OP_SERVERLOGIN ).end().add();
    }
  }

  /**
   * Uses the id of the login being closed, so it must run before loginOut, as logout does.
   */
  public void addLogoutLog( Login login, Calendar start )
  {
    String detail = I18N.getString( "com.mellavex.eacl.action.actionlogin.userloginout", "用户{0}注销登录。", I18N.getDefaultLocale(), new Object[] { login.getId() } );
    String caption = I18N.getString( "com.mellavex.eacl.action.actionlogin.loginout", "注销", I18N.getDefaultLocale(), null );
    // Unlike the login log, no end time is set here.
    logService.create().info().start( start.getTimeInMillis() ).desc( caption ).detail( detail ).op( ElxxModuleOperationRegistory.ElxxLogOperation.OP_LOGINOUT ).end().add();
  }

  /**
   * 设置session失效。
   */
  public static void setSessionInvalid( HttpServletRequest req )
  {
    // Does not create a session; an existing one is invalidated and the request's cookies get max
    // age 0.
    HttpSession httpsession = req.getSession( false );
    if ( httpsession != null )
    {
      httpsession.invalidate();
      Cookie[] cookies = req.getCookies();
      if ( cookies != null )
      {
        for ( Cookie cookie : cookies )
        {
          cookie.setMaxAge( 0 ); // 清空客户端Cookie
        }
      }
    }
    // A new session is always created, so the request has a session afterwards whether or not one
    // existed before.
    req.getSession( true );// 重新创建会话。
  }

  /**
   * Returns the configured path for picKey when set; otherwise looks up picKey + "_key" and
   * formats that i18n message with the theme, and returns "" when neither is configured.
   */
  private String getPicPath( String picKey, String defaultPath )
  {
    String content = ( String ) serConf.getProperty( picKey, String.class, "" );
    String contentImg = "";
    if ( !StrFunc.isNull( content ) )
    {
      contentImg = content;
    }
    else
    {
      String contentKey = ( String ) serConf.getProperty( picKey + "_key", String.class, "" );
      // defaultPath, with {0} standing for the theme, is used only when the i18n key has no
      // message.
      contentImg = StrFunc.isNull( contentKey ) ? "" : I18N.getString( contentKey, defaultPath, new Object[] { serConf.getTheme() } );
    }
    return contentImg;
  }
}
