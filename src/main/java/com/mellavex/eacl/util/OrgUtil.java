/*
 * Static helpers for the organization and user entities: they compute ancestor-ID lists and the
 * top-most orgs a login may see, turn property values and code fields into display text, import
 * tab-separated data into an entity and export entities into a zip, and load, convert and generate
 * the XML mapping configurations. Every call fetches the services it needs from the Spring
 * context, so the logger is the only state the class keeps. Import runs in two passes: the
 * uploaded file is transcoded and filtered into a UTF-8 temp file while its header row becomes the
 * column mapping, and then that temp file is fed to the ORM import. Each mapping loader parses a
 * document, adds the bean to the entity manager under a random name and removes it again before
 * returning it.
 */
package com.mellavex.eacl.util;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgService;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgConst;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.org.OrgProperty;
import com.mellavex.eacl.org.PropertyBeanAbs;
import com.mellavex.eacl.org.sctree.SCOrgTreeEntityInfoParser;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.org.tree.OrgTreeEntityInfoParser;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.user.UserEntityInfoParser;
import com.mellavex.eacl.user.UserProperty;
import com.mellavex.ecore.dim.DimensionManagerFactory;
import com.mellavex.ecore.dim.IDimension;
import com.mellavex.ecore.dim.IDimensionItem;
import com.mellavex.ecore.dim.IDimensionMgr;
import com.mellavex.ecore.resource.ResourceUtil;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.io.CSVWriter;
import com.mellavex.jdbc.data.impl.DataReaderFromCSV;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.EntityInfoBean;
import com.mellavex.jdbc.orm.EntityInfoManager;
import com.mellavex.jdbc.orm.EntityInfoParser;
import com.mellavex.jdbc.orm.ORMException;
import com.mellavex.jdbc.orm.Property;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.jdbc.orm.cache.ORMCacheManager;
import com.mellavex.jdbc.orm.helper.EntityAdvFunc;
import com.mellavex.jdbc.orm.helper.ImportDataHelper;
import com.mellavex.jdbc.orm.impl.ORMUtil;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 组织机构相关工具类
 *
 */
public class OrgUtil
{
	/**
	 * Used only to log rows whose ID column fails validation during import.
	 */
	private static final Logger SLF4J = LoggerFactory.getLogger( OrgUtil.class );

	/**
	 * Private so the class is used only through its static methods.
	 */
	private OrgUtil()
	{

	}

	/**
	 * Looks the org up with a null context; if the ID is unknown the overload below gets null and
	 * returns an empty list.
	 */
	public static List<String> getUpids( String orgid )
	{
		UserOrgServiceFactory orgServiceFactory = SpringContextHolder
				.getBean( UserOrgServiceFactory.class );
		OrgService orgService = orgServiceFactory.getOrgService();
		Org org = orgService.query( null, orgid, false );

		return getUpids( org, orgService );
	}

	/**
	 * Returns null for an admin, and also as soon as any permitted resource has a blank name or
	 * names the root upid, so callers must tell null apart from an empty list. Otherwise it keeps
	 * only the top-most permitted orgs. For example, with rights on a and on b (whose ancestors
	 * include a): if b comes first it is kept, then a arrives, b's stored ancestors contain a, so
	 * b is removed and a is added. If a comes first, b finds a among its own ancestors and is
	 * skipped.
	 */
	public static List<Org> listRootOrgids( Login login, OrgContext context )
	{
		if ( login.isAdmin() )
		{
			return null;
		}
		// Maps each kept org's ID to its ancestor list, so the loop below can test descendants
		// without querying again.
		Map<String, List<String>> orgs = new HashMap<String, List<String>>();
		List<Org> orglist = new ArrayList<Org>();
		Set<String> resids = login.getPmChecker().getOrgResouceids();
		OrgService orgservice = SpringContextHolder.getBean( UserOrgServiceFactory.class )
				.getOrgService();
		String rootid = orgservice.getEntityInfo().getRootUpid();
		for ( String rid : resids )
		{
			String name = ResourceUtil.getStrResId( rid ).getName();
			if ( StrFunc.compareStr( name, rootid ) || StrFunc.isNull( name ) )
			{
				return null;
			}
			Org o = orgservice.query( context, name, false );
			if ( o != null )
			{
				boolean hasup = false;
				List<String> upids = getUpids( o, orgservice );
				// Walks backwards so that removing an entry does not shift the indexes still to be
				// visited.
				for ( int i = orglist.size() - 1; i >= 0; i-- )
				{
					// A kept org that has o among its ancestors sits below o and is replaced by
					// it.
					if ( orgs.get( orglist.get( i ).getId() ).contains( o.getId() ) )
					{
						orglist.remove( i );
					}
					else if ( upids.contains( orglist.get( i ).getId() ) )
					{
						hasup = true;
						break;
					}
				}
				if ( !hasup )
				{
					orgs.put( o.getId(), getUpids( o, orgservice ) );
					orglist.add( o );
				}
			}
		}

		return orglist;
	}

	/**
	 * Reads the org's stored upids array up to the first "-" entry. For example, [r, a, -, -]
	 * gives [r, a]. When the array is null, it builds the list by walking up through the parents
	 * instead.
	 */
	public static List<String> getUpids( Org org, OrgService orgService )
	{
		List<String> upids = new ArrayList<String>();
		if ( org == null )
		{
			return upids;
		}
		Object[] upidArray = org.getUpids();
		if ( upidArray == null )
		{
			return getUpidsFromParent( upids, org, orgService );
		}
		for ( int i = 0; i < upidArray.length; i++ )
		{
			// A "-" entry ends the list; the entries after it are ignored.
			if ( StrFunc.compareStr( String.valueOf( upidArray[ i ] ), "-" ) )
			{
				break;
			}
			upids.add( String.valueOf( upidArray[ i ] ) );
		}
		return upids;
	}

	/**
	 * 递归创建机构树的时候，由于根不存在upids只能由递归向上查
	 * 
	 * @param upids
	 * @param org
	 * @param orgService
	 * @return
	 */
	public static List<String> getUpidsFromParent( List<String> upids, Org org,
			OrgService orgService )
	{
		// Recurses upward, inserting each parent at index 0 so the result runs from the top
		// ancestor down to the direct parent. For c → b → a → root it returns [a, b]. It stops at
		// a blank parent, at the root upid, or at a parent that cannot be found.
		String parentId = org.getParentId();
		if ( StrFunc.isNull( parentId )
				|| StrFunc.compareStr( parentId, orgService.getEntityInfo().getRootUpid() ) )
		{
			return upids;
		}
		upids.add( 0, parentId );

		Org parent = orgService.query( null, parentId, false );
		if ( parent == null )
		{
			return upids;
		}
		return getUpidsFromParent( upids, parent, orgService );
	}
	
	/**
	 * 获取组织机构的根节点，为空时返回"--"
	 * 
	 * @return
	 */
	public static String getRootUpId() 
	{
		// Looks up the factory by the bean name "userOrgServiceFactory", where the other methods
		// look it up by type.
		UserOrgServiceFactory orgservicefactory = SpringContextHolder.getBean("userOrgServiceFactory",
			UserOrgServiceFactory.class);
		String rootUpId = orgservicefactory.getOrgService().getEntityInfo().getRootUpid();
		if (StrFunc.isNull(rootUpId) == true) 
		{
			rootUpId = "--";
		}
		return rootUpId;
	}

	/**
	 * 获得属性显示文本
	 * 
	 * @param property 属性
	 * @param obj 属性值
	 * @return 显示文本
	 */
	public static String getShowText( PropertyBeanAbs property, Object obj )
	{
		if ( !StrFunc.isNotEmpty( obj ) )
		{
			return ""; // 如果该值为空，返回空字符串
		}
		char type = property.getType();

		// 如果为逻辑型PropertyBean则转义为是与否
		if ( type == 'L' )
		{
			return StrFunc.parseBoolean( obj, false ) ? I18N.getString( "ES.COMMON.YES", "是" )
					: I18N.getString( "ES.COMMON.NO", "否" );
		}
		else if ( type == 'P' && !( obj instanceof Calendar ) )
		{
			obj = ORMUtil.date2Calendar( obj );
		}
		else if ( type == 'I' || type == 'N' )
		{
			obj = String.valueOf( obj );
		}

		String caption = StrFunc.object2str( obj );
		String codename = property.getCodeName();
		// Code fields are shown as stored unless the display format is non-zero. With a non-zero
		// format, each comma-separated code is translated separately. For example, "A,B" with
		// format 2 and captions Alpha and Beta gives "A Alpha,B Beta".
		if ( type == 'C' && !StrFunc.isNull( codename ) )
		{
			// 代码字段,本身显示编码，按配置显示代码文本
			int format = StrFunc.str2int( property.getDisplayformat(), 0 );
			if ( format == 0 )
			{
				return caption;
			}
			// 多值代码逐个转换
			String[] cids = StrFunc.splitByChar( caption, ',' );
			if ( cids.length == 1 )
			{
				return getCodeShowText( caption, codename, format );
			}
			String[] texts = new String[ cids.length ];
			for ( int i = 0; i < cids.length; i++ )
			{
				texts[ i ] = getCodeShowText( cids[ i ], codename, format );
			}
			return ArrayFunc.join( texts, "," );
		}
		return caption;
	}

	/**
	 * Falls back to the bare code when the public dimension, the item or its caption is missing,
	 * and for any format outside 1 to 5. For example, code A with caption Alpha gives "A(Alpha)"
	 * with format 4 and "Alpha(A)" with format 5.
	 */
	private static String getCodeShowText( String codeid, String codename, int format )
	{
		IDimensionMgr dimMgr = SpringContextHolder.getBean( DimensionManagerFactory.class )
				.getPublicDimensionMgr();
		IDimension dim = dimMgr.getDimension( codename, false );
		if ( dim == null )
		{
			return codeid;
		}
		IDimensionItem dimItem = dim.getTree().findDimensionItem( codeid, false );
		if ( dimItem == null )
		{
			return codeid;
		}
		String text = dimItem.getCaption();
		if ( StrFunc.isNull( text ) )
		{
			return codeid;
		}
		switch ( format )
		{
			case 1:
				return text;
			case 2:
				return codeid + " " + text;
			case 3:
				return text + " " + codeid;
			case 4:
				return codeid + "(" + text + ")";
			case 5:
				return text + "(" + codeid + ")";
			default:
				return codeid;
		}
	}

	/**
	 * 将csv文件导入表中
	 * 
	 * @param session 会话
	 * @param entity 导入到实体
	 * @param file 要导入的数据
	 * @param options 导入参数
	 */
	public static void import2Entity( Session session, EntityInfo entity, File file,
			Map<String, Object> options, Map<String, String> sysheads,
			Map<String, Object> defaultvalue )
			throws Exception
	{
		// sysheads and defaultvalue may be null, but a missing session, entity, file or options
		// makes the call return without doing anything.
		if ( session == null || entity == null || file == null || options == null )
		{
			return;
		}
		// 将用户传入的文件进行转换,转换为UTF-8编码
		File destfile = DefaultTempFileFactory.getInstance().createTempFile( null );
		try
		{
			ImportDataHelper imhelper;
			// Module 1 uploads are read as GBK and every other module as UTF-8. Either way the
			// filtered copy is written as UTF-8, and the second pass reads it as UTF-8.
			int module = StrFunc.parseInt( options.get( "module" ), 0 );
			OutputStream out = new FileOutputStream( destfile );
			try
			{
				Writer writer = new OutputStreamWriter( out, "UTF-8" );
				try
				{
					InputStream in = new FileInputStream( file );
					try
					{
						// 设置读取字符集
						String charset = module == 1 ? "GBK" : "UTF-8";
						Reader reader = new InputStreamReader( in, charset );
						try
						{
							imhelper = parseDataHelper( writer, reader, options, entity, sysheads,
									defaultvalue );
						}
						finally
						{
							reader.close();
						}
					}
					finally
					{
						in.close();
					}
				}
				finally
				{
					writer.close();
				}
			}
			finally
			{
				out.close();
			}
			// parseFields returns null when a module 1 header lacks the field-name label, so the
			// format error is reported here.
			if ( imhelper == null )
			{
				ExceptionHandler.throwRuntimeException(
						"com.mellavex.eacl.util.orgutil.importfiletypewrong", "导入的文件内容格式不正确" );
			}

			InputStream in = new FileInputStream( destfile );
			try
			{
				Reader reader = new InputStreamReader( in, "UTF-8" );
				try
				{
					// The cache for this entity name is cleared only after the import has
					// completed, so reads that go through the cache do not keep serving the old
					// rows.
					EntityAdvFunc.importDataFromCSV( session, entity, imhelper, reader );
					ORMCacheManager.getInstance().clearCache( null, entity.getEntityName() );
				}
				finally
				{
					reader.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			FileFunc.remove( destfile );
		}
	}

	/**
	 * 导入相关参数的解析，options中包含导入选项opt和导入模块编号module
	 */
	private static ImportDataHelper parseDataHelper( Writer writer, Reader reader,
			Map<String, Object> options, EntityInfo entity, Map<String, String> sysheads,
			Map<String, Object> defaultvalue )
			throws Exception
	{
		// Rows before the first '#' row are skipped, and that row, with its '#' removed, becomes
		// the header. Comment rows between the header and the first data row are skipped. Once
		// data has started, the next comment row ends the parse. Each data row that passes
		// checkLegalLine is rewritten tab-separated into writer. If no header row is found, it
		// returns null.
		ImportDataHelper datahelper = null;
		CSVWriter csvw = new CSVWriter( writer, '\t', '"' );
		try
		{
			DataReaderFromCSV dr = new DataReaderFromCSV( reader, '\t' );
			try
			{
				boolean headover = false;
				while ( dr.next() )
				{
					String[] lines = dr.getLineValues();
					if ( datahelper == null )
					{
						if ( !isComment( lines ) )
						{
							continue;
						}
						// Removes the leading '#' so the first column name matches the entity
						// property.
						lines[ 0 ] = lines[ 0 ].substring( 1 );
						datahelper = parseFields( lines, options, entity, sysheads, defaultvalue );
						continue;
					}
					if ( headover && isComment( lines ) ) // 结束解析
					{
						break;
					}
					if ( isComment( lines ) ) // 过滤数据中的注释行
					{
						continue;
					}
					headover = true;
					if ( checkLegalLine( datahelper, lines, entity ) ) // 过滤非法行
					{
						csvw.writeLine( lines );
					}
				}
				csvw.flush();
			}
			finally
			{
				dr.close();
			}
		}
		finally
		{
			csvw.close();
		}
		return datahelper;
	}

	private static boolean checkLegalLine( ImportDataHelper datahelper, String[] line,
			EntityInfo entity )
	{// 如果主键不合法 过滤
		String filedname = null;
		Map<String, Integer> names = datahelper.getNameMapping();
		if ( entity instanceof UserEntityInfoBean )
		{
			filedname = entity.getProperty( "userid" ).getFieldName();
		}
		else if ( entity instanceof OrgEntityInfoBean )
		{
			filedname = entity.getProperty( "orgid" ).getFieldName();
		}
		if ( !StrFunc.isNull( filedname ) && names.containsKey( filedname ) )
		{
			String id = line[ names.get( filedname ) ];
			try
			{
				SecurityFunc.checkParam( null, id, Pattern.compile( "[\\d\\w_.]+" ) );
			}
			catch ( IllegalArgumentException e )
			{
				String errMsg = I18N.getString( "com.mellavex.eacl.util.orgutil.codeillegal",
						"代码“{0}”不合法", I18N.getDefaultLocale(), new Object[] { id } );
				SLF4J.error( errMsg, e );
				return false;
			}
		}
		// 必填字段为空，过滤
		List<Property> properties = entity.getProperties();
		Map defaultvm = datahelper.getDefaultValueMap();
		for ( int i = properties.size() - 1; i >= 0; i-- )
		{
			Property property = properties.get( i );
			if ( property.isNullable() || property.isAutoInc() )// 允许为空的或自动增长的字段跳过
			{
				continue;
			}
			String prop = property.getFieldName();
			// 必填在默认值存在时，可以为空
			if ( StrFunc.isNotEmpty( defaultvm.get( prop ) ) )
			{
				continue;
			}
			// 不包含字段，跳过当前行
			if ( !names.containsKey( prop ) )
			{
				return false;
			}
			int type = property.getType();
			int index = names.get( prop );
			switch ( type )
			{
				// Date cells are rewritten in place in the row array, so the output gets the
				// normalized text. A date that cannot be parsed becomes empty and then fails the
				// required check just below.
				case 'P':// 日期先解析后格式化，无法解析时置为空
					Date date = StrFunc.parseDate( line[ index ], null );
					line[ index ] = date == null ? "" : StrFunc.formatDateTime( date );
					break;
			}
			if ( StrFunc.isNull( line[ index ] ) )
			{
				return false;
			}
		}

		return true;
	}

	private static ImportDataHelper parseFields( String[] line, Map<String, Object> options,
			EntityInfo entity, Map<String, String> sysheads, Map<String, Object> defaultvalue )
	{
		Map<String, Integer> filehead = null;
		ImportDataHelper datahelper;
		// opt defaults to 1 and module to 0 when they are absent or cannot be parsed.
		int opt = StrFunc.parseInt( options.get( "opt" ), 1 );
		int module = StrFunc.parseInt( options.get( "module" ), 0 );

		switch ( module )
		{
			case 1:
				// The label check looks for the text anywhere in the cell, but the substring then
				// drops the first four characters: the three-character label and the one character
				// after it.
				if ( line[ 0 ].indexOf( "字段名" ) < 0 )// 表头需以“字段名”开头
					return null;
				line[ 0 ] = line[ 0 ].substring( 4 );
				filehead = parseFileHead( line, entity, sysheads );
				break;
			// Module 2 headers carry no label and are translated through sysheads.
			case 2:
				filehead = parseFileHead( line, entity, sysheads );
				break;
			default:
				// For the default module, everything from '(' onward is cut from each column name
				// before matching. For example, "orgid(Org ID)" becomes "orgid". sysheads is not
				// used here.
				for ( int i = 0; i < line.length; i++ )
				{
					String name = line[ i ];
					int parenIndex = name.indexOf( '(' );
					if ( parenIndex >= 0 )
					{
						line[ i ] = name.substring( 0, parenIndex );
					}
				}
				filehead = parseFileHead( line, entity, null );
				break;
		}
		// A header where no column matches any property is reported as a wrong file format through
		// ExceptionHandler.
		if ( filehead.size() <= 0 )
		{
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eacl.util.orgutil.importfiletypewrong", "导入的文件内容格式不正确" );
			return null;
		}
		else
		{
			datahelper = new ImportDataHelper();
			datahelper.setOption( opt );
			datahelper.setDefaultValue( defaultvalue );
			datahelper.setNameMapping( filehead );

			return datahelper;
		}
	}

	/**
	 * A row counts as a comment only when its first cell starts with '#'. A null or empty row, or
	 * an empty first cell, is never a comment.
	 */
	private static boolean isComment( String[] line )
	{
		if ( line == null || line.length <= 0 || line[ 0 ] == null || line[ 0 ].length() <= 0 )
		{
			return false;
		}
		return line[ 0 ].charAt( 0 ) == '#';
	}

	/**
	 * Maps each matched property's field name to its column index, and drops columns that match
	 * nothing. When two columns resolve to the same field, the later index overwrites the earlier
	 * one. With sysheads, the header text is first translated through it, and an untranslatable
	 * first column is reported as a format error.
	 */
	private static Map<String, Integer> parseFileHead( String[] csvhead, EntityInfo entity,
			Map<String, String> sysheads )
	{
		// 将文件的头和配置文件进行匹配，取得匹配得上的，剩下的丢弃
		Map<String, Integer> match = new HashMap<String, Integer>();
		String field;
		Property property;
		EntityInfo info = entity;
		for ( int i = 0; i < csvhead.length; i++ )
		{
			field = null;
			if ( sysheads != null )
			{
				field = sysheads.get( csvhead[ i ] );
				if ( StrFunc.isNull( field ) && i == 0 )
				{
					ExceptionHandler.throwRuntimeException(
							"com.mellavex.eacl.util.orgutil.importfiletypewrong", "导入的文件内容格式不正确" );
				}
			}
			property = info.getPropertyIgoreCase( StrFunc.isNull( field ) ? csvhead[ i ] : field );
			if ( property != null )
			{
				match.put( property.getFieldName(), i );
			}
		}
		return match;
	}

	/**
	 * 多个实体信息导出到一个压缩文件中
	 * 
	 * @param session 会话
	 * @param out 输出流
	 * @param fileName 压缩文件中文件的名称
	 * @param entity 多个实体信息
	 * @throws IOException
	 */
	public static void exportEntity2Zip( Session session, OutputStream out, String[] fileName,
			EntityInfo... entity ) throws IOException
	{
		// fileName must hold at least as many names as there are entities, because entry i takes
		// fileName[i] plus ".txt". Closing zipout also closes the caller's out.
		if ( session == null || out == null || ( entity == null || entity.length == 0 ) )
		{
			return;
		}
		ZipOutputStream zipout = new ZipOutputStream( out );
		try
		{
			// One writer serves every entry. Flushing it after each export pushes the buffered
			// characters into the current entry before the next putNextEntry starts a new one.
			Writer writer = new OutputStreamWriter( zipout, "UTF-8" );
			try
			{
				// 添加多个实体信息到压缩文件中
				for ( int i = 0; i < entity.length; i++ )
				{
					zipout.putNextEntry( new ZipEntry( fileName[ i ] + ".txt" ) );
					EntityAdvFunc.exportDataToCSV( session, entity[ i ], writer );
					zipout.flush();
					writer.flush();
				}
			}
			finally
			{
				writer.close();
			}
		}
		finally
		{
			zipout.close();
		}
	}

	/**
	 * 通过维度组和编码获得文本
	 * 
	 * @param codegroup 维度组
	 * @param code 编码
	 */
	public static String getTextByCode( String codegroup, String code )
	{
		IDimensionMgr dimensionmgr = SpringContextHolder.getBean( "platform_dimensionmgr",
				IDimensionMgr.class );
		IDimension group = dimensionmgr.getDimension( codegroup );
		if ( group == null )
		{
			return "";
		}
		IDimensionItem dimensionItem = group.getTree().findDimensionItemByRealId( code, false );
		return dimensionItem == null ? null : dimensionItem.getCaption();
	}

	/**
	 * 将组织机构变更的配置同步到组织历史机构配置
	 * 
	 * @param freq 历史机构改变频率类型
	 */
	public static void changeOrg2ScOrg( String freq ) throws Exception
	{
		// 获取历史机构的实体信息
		OrgEntityInfoBean scorgentity = getSCOrgEntityInfo();

		Property fromdate = scorgentity.getProperty( "fromdate" );
		Property todate = scorgentity.getProperty( "todate" );
		scorgentity.removeAllProperty();
		OrgEntityInfoBean orgEntityInfo = getOrgEntityInfo();
		Iterator<OrgProperty> sysPro = orgEntityInfo.getSysProperties();
		while ( sysPro.hasNext() )
		{
			scorgentity.addProperty( sysPro.next() );
		}

		scorgentity.addProperty( fromdate );
		scorgentity.addProperty( todate );

		Iterator<OrgProperty> extPro = orgEntityInfo.getExtProperties();
		while ( extPro.hasNext() )
		{
			scorgentity.addProperty( extPro.next() );
		}

		VfsHelper.saveConfigFile2Vfs( OrgConst.getOrgSctreeMapping(), scorgentity.saveToDocument() );
	}

	/**
	 * 将组织历史机构变更的配置同步到组织机构配置
	 */
	public static void changeScOrg2Org() throws Exception
	{
		// 获取org的实体信息
		OrgEntityInfoBean orgentity = getOrgEntityInfo();
		// 清空所有属性
		orgentity.removeAllProperty();
		// 把以前的历史机构的字段加上去
		orgentity.addProperty( getSCOrgEntityInfo().getProperties() );
		// 去掉历史机构中的字段
		orgentity.removeProperty( "fromdate" );
		orgentity.removeProperty( "todate" );

		VfsHelper.saveConfigFile2Vfs( OrgConst.getOrgTreeMapping(), orgentity.saveToDocument() );
	}

	/**
	 * 获取组织历史机构的实体信息
	 */
	public static OrgEntityInfoBean getSCOrgEntityInfo()
	{
		// A load failure is only printed; doc stays null and is passed to the parser anyway.
		Document doc = null;
		try
		{
			doc = VfsHelper.loadConfigFile( OrgConst.getOrgSctreeMapping() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		// The bean gets a random name while it is added to the manager and removed again under
		// that same name, and its parsed name is restored before it is returned.
		OrgEntityInfoBean bean = (OrgEntityInfoBean) new SCOrgTreeEntityInfoParser( doc ).parse();
		String entityName = bean.getEntityName();
		// 生成随机实体名，以便加入管理器，避免和管理器中的其他实体名重名
		bean.setEntityName( UNID.randomID() );
		EntityInfoManager mgr = (EntityInfoManager) SpringContextHolder
				.getBean( EntityInfoManager.class );
		mgr.addEntity( bean );
		mgr.remove( bean.getEntityName() );
		bean.setEntityName( entityName );

		return bean;
	}

	/**
	 * 通过org mapping获取organize实体
	 * 
	 * @return
	 */
	public static OrgEntityInfoBean getOrgEntityInfo()
	{
		Document doc = null;
		try
		{
			doc = VfsHelper.loadConfigFile( OrgConst.getOrgTreeMapping() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		// Follows the same load, temporary registration and name-restoring steps as the history
		// loader, but for the org tree mapping.
		OrgEntityInfoBean bean = (OrgEntityInfoBean) new OrgTreeEntityInfoParser( doc ).parse();
		String entityName = bean.getEntityName();
		// 生成随机实体名，以便加入管理器，避免和管理器中的其他实体名重名
		bean.setEntityName( UNID.randomID() );
		EntityInfoManager mgr = (EntityInfoManager) SpringContextHolder
				.getBean( EntityInfoManager.class );
		mgr.addEntity( bean );
		mgr.remove( bean.getEntityName() );
		bean.setEntityName( entityName );

		return bean;
	}

	/**
	 * 通过配置文件获取user实体
	 * 
	 * @return
	 */
	public static EntityInfoBean getUserEntityInfo()
	{
		Document doc = null;
		try
		{
			doc = VfsHelper.loadConfigFile( OrgConst.getUserMapping() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		// Unlike the other loaders, this one does not restore the parsed name, so the returned
		// bean keeps the random ID as its entity name.
		UserEntityInfoBean bean = (UserEntityInfoBean) new UserEntityInfoParser( doc ).parse();
		// 生成随机实体名，以便加入管理器，避免和管理器中的其他实体名重名
		bean.setEntityName( UNID.randomID() );
		EntityInfoManager mgr = (EntityInfoManager) SpringContextHolder
				.getBean( EntityInfoManager.class );
		mgr.addEntity( bean );
		mgr.remove( bean.getEntityName() );
		// 用户实体
		return bean;
	}

	/**
	 * 获取此机构用户关系表的配置文件
	 * 
	 * @return
	 */
	public static EntityInfo getOrgUserEntityInfo()
	{
		Document doc = null;

		try
		{
			// Loads a fixed path through loadConfigFileDefault instead of a path taken from
			// OrgConst.
			doc = VfsHelper.loadConfigFileDefault( "/config/org/org-user-mapping.xml" );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		EntityInfoBean bean = (EntityInfoBean) new EntityInfoParser( doc ).parse();
		String entityName = bean.getEntityName();
		// 生成随机实体名，以便加入管理器，避免和管理器中的其他实体名重名
		bean.setEntityName( UNID.randomID() );
		EntityInfoManager mgr = (EntityInfoManager) SpringContextHolder
				.getBean( EntityInfoManager.class );
		mgr.addEntity( bean );
		mgr.remove( bean.getEntityName() );
		bean.setEntityName( entityName );
		return bean;
	}

	/**
	 * 通过更改表配置文件的布局生成新的配置文件
	 * 
	 * @param orgEntity
	 * @return
	 * @throws Exception
	 */
	public static Document createOrgThirdDbMapping( OrgEntityInfoBean orgEntity ) throws Exception
	{
		// Builds mapping/entity/properties/tree with the entity name EACL_ORG. Every property is
		// cast to OrgProperty, and the tree element takes the entity's root upid, id property name
		// and upid property name.
		List<Property> orgProperties = orgEntity.getProperties();
		String tableName = orgEntity.getTable();

		Document doc = XmlFunc.createDocument( "mapping" );
		Element root = doc.getDocumentElement();
		Element entity = addNode( doc, root, "entity" );
		entity.setAttribute( "name", "EACL_ORG" );
		entity.setAttribute( "table", tableName );
		entity.setAttribute( "bean", "com.mellavex.eacl.Org" );

		Element properties = addNode( doc, entity, "properties" );
		if ( orgProperties != null )
		{
			for ( int i = 0; i < orgProperties.size(); i++ )
			{
				OrgProperty tempProperty = (OrgProperty) orgProperties.get( i );
				addPropertiesNode( tempProperty, doc, properties );
			}
		}
		Element tree = addNode( doc, entity, "tree" );
		tree.setAttribute( "root", orgEntity.getRootUpid() );
		tree.setAttribute( "id", orgEntity.getIdPropertyName() );
		tree.setAttribute( "upid", orgEntity.getUpIdPropertyName() );

		return doc;
	}

	/**
	 * 通过更改表配置文件的布局生成新的配置文件
	 * 
	 * @param userProperties
	 * @param tableName
	 * @param encryptType
	 * @return
	 * @throws Exception
	 */
	public static Document createUserThirdDbMapping( List<Property> userProperties,
			String tableName, String encryptType ) throws Exception
	{

		// Builds the same mapping/entity/properties layout for the user entity, with no tree
		// element. Only the property named "password" gets an encryptType attribute, and only when
		// one is given. Every property is cast to UserProperty.
		Document doc = XmlFunc.createDocument( "mapping" );
		Element root = doc.getDocumentElement();
		Element entity = addNode( doc, root, "entity" );
		entity.setAttribute( "name", "user" );
		entity.setAttribute( "table", tableName );
		entity.setAttribute( "bean", "com.mellavex.eacl.User" );
		Element properties = addNode( doc, entity, "properties" );
		if ( userProperties != null )
		{
			for ( int i = 0; i < userProperties.size(); i++ )
			{
				UserProperty tempProperty = (UserProperty) userProperties.get( i );
				Element property = addPropertiesNode( tempProperty, doc, properties );
				if ( StrFunc.compareStr( tempProperty.getName(), "password" )
						&& !StrFunc.isNull( encryptType ) )
				{
					property.setAttribute( "encryptType", encryptType );
				}

			}
		}
		return doc;
	}

	private static Element addNode( Document doc, Node node, String name )
	{
		// Null arguments raise an ORMException. Each new element is given an empty text child
		// before it is attached under node.
		if ( doc == null || node == null || name == null )
		{
			throw new ORMException( "com.mellavex.eacl.util.orgutil.addnodefail", "添加节点{0}时失败！",
					new Object[] { name } );
		}
		Element e = doc.createElement( name );
		e.appendChild( doc.createTextNode( "" ) );
		node.appendChild( e );
		return e;
	}

	private static Element addPropertiesNode( PropertyBeanAbs tempProperty, Document doc,
			Element properties )
	{
		Element property = addNode( doc, properties, "property" );
		property.setAttribute( "name", tempProperty.getName() );
		if ( !StrFunc.isNull( tempProperty.getFieldName() ) )
		{
			property.setAttribute( "field", tempProperty.getFieldName() );
		}
		if ( !StrFunc.isNull( tempProperty.getCaption() ) )
		{
			property.setAttribute( "caption", tempProperty.getCaption() );
		}

		if ( !StrFunc.isNull( tempProperty.getCaptionKey() ) )
		{
			property.setAttribute( "captionkey", tempProperty.getCaptionKey() );
		}
		if ( tempProperty.isPrimaryKey() )
		{
			property.setAttribute( "pk", "true" );
		}
		else
		{
			if ( tempProperty.isUnique() )// 用户名、机构编号等唯一的字段
			{
				property.setAttribute( "unique", Boolean.toString( tempProperty.isUnique() ) );
			}
			if ( !tempProperty.isNullable() )// 用户名、机构编号等必填字段
			{
				property.setAttribute( "nullable", Boolean.toString( tempProperty.isNullable() ) );
			}
		}
		char typeValue = tempProperty.getType();
		property.setAttribute( "type", String.valueOf( typeValue ) );
		if ( typeValue == 'I'
				|| typeValue == 'C'
				|| typeValue == 'N' )
		{
			property.setAttribute( "length", Integer.toString( tempProperty.length() ) );
		}
		if ( typeValue == 'I' && tempProperty.isAutoInc() )
		{
			property.setAttribute( "autoinc", "true" );
		}
		if ( typeValue == 'N' )
		{
			property.setAttribute( "scale", Integer.toString( tempProperty.getScale() ) );
		}

		return property;
	}

}
