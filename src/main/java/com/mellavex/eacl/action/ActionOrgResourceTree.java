/*
 * Restricts the organisation resource tree served at /eacl/orgtree to the organisations the
 * current user may start from. getBound copies the showAll and orgUpResid request parameters into
 * the tree bound's context; listChildren reads showall back to choose between the user's own root
 * organisations, a tenant's single organisation or the node's normal children; createStartTreeNode
 * uses orgUpResid to attach a parent resource to the start node.
 */
package com.mellavex.eacl.action;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.resource.EaclResourceConst;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.eacl.util.TenantUtil;
import com.mellavex.ecore.resource.ResourceId;
import com.mellavex.ecore.resource.ResourceTreeBound;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/eacl/orgtree")
public class ActionOrgResourceTree extends ActionResourceTree
{
  @Autowired
  private UserOrgServiceFactory userorgService;

  @Override
  protected List<ResourceId> listChildren( ResourceId node, ResourceTreeBound bound ) throws Exception
  {
    // Concatenating with "" turns a missing value into "null", so only the exact value "true"
    // switches the filtering off.
    String showAll = bound.getContext( "showall" ) + "";
    String rootUpid = userorgService.getOrgService().getEntityInfo().getRootUpid();

    Login login = WebUtils.getLogin();
    // A root request is a node whose name is empty or equals the org service's root upid.
    if ( node.getType() == EaclResourceConst.RES_TYPE_ORG.getType() && !StrFunc.compareStr( showAll, "true" ) )// 组织机构
    {
      if ( !login.isAdmin() && ( StrFunc.isNull( node.getName() ) || StrFunc.compareStr( node.getName(), rootUpid ) ) )// 非超级用户且获取根
      {
        // A null list means no restriction applies, so the superclass builds the children;
        // otherwise each returned org becomes one top-level node.
        List<Org> roots = OrgUtil.listRootOrgids( login, null ); // 当前用户关联的机构
        if ( roots == null )
        {
          return super.listChildren( node, bound );
        }
        else
        {
          List<ResourceId> resids = new ArrayList<ResourceId>();
          for ( Org org : roots )
          {
            resids.add( super.createTreeNode( ResourceUtil.getResourceId( "EACL", EaclResourceConst.RES_TYPE_ORG.getType(), org.getId() ) ) );
          }
          return resids;
        }
      }
      else
      {
        return node.listChildren( bound );
      }

    }
    else if ( TenantUtil.isTenant( login ) && ( StrFunc.isNull( node.getName() ) || StrFunc.compareStr( node.getName(), rootUpid ) ) ) // 租户
    {
      List<ResourceId> resids = new ArrayList<ResourceId>();
      resids.add( super.createTreeNode( ResourceUtil.getResourceId( "EACL", EaclResourceConst.RES_TYPE_ORG.getType(), ( String ) login.getProperty( "tenantOrg", String.class ) ) ) );
      return resids;
    }

    return node.listChildren( bound );
  }

  @Override
  protected ResourceTreeBound getBound( HttpServletRequest req )
  {
    ResourceTreeBound bound = super.getBound( req );
    String showAll = req.getParameter( "showAll" );
    // 安全卫士检查XSS注入
    showAll = SecurityFunc.checkXSSAndSQLParam( showAll );
    String orgUpResid = req.getParameter( "orgUpResid" );
    // 安全卫士检查XSS注入
    orgUpResid = SecurityFunc.checkXSSAndSQLParam( orgUpResid );
    //记录需要展开第一级的resid
    if ( !StrFunc.isNull( orgUpResid ) )
    {
      // orgUpResid is stored only when non-empty, while showall is always stored, possibly as
      // null.
      bound.setContext( "orgUpResid", orgUpResid );
    }
    bound.setContext( "showall", showAll );
    return bound;
  }

  /**
   * Rebuilds the bound from the current request to read orgUpResid; when that resolves to a
   * resource, the start node carries it as its "parentRes" property, otherwise the start node
   * comes from createTreeNode.
   */
  protected ResourceId createStartTreeNode( String startuid )
  {
    ResourceTreeBound bound = this.getBound( WebUtils.getRequest() );
    String orgUpResid = ( String ) bound.getContext( "orgUpResid", String.class );
    ResourceId res = null;
    if ( !StrFunc.isNull( orgUpResid ) )
    {
      res = ResourceUtil.getResource( orgUpResid );//根据机构id，查到其父对象
    }
    ResourceId start = ResourceUtil.getStrResId( startuid );
    if ( res != null )
    {
      //将其父对象放到当前对象中，展开节点的时候，就会有parentRes
      start.setProperty( "parentRes", res );
      return start;
    }
    else
    {
      return createTreeNode( startuid );
    }
  }
}
