/*
 * Stores teams (name, principals and role references) as child nodes under a configuration item's
 * JCR node, and finds the teams that match a user's principals or roles. Each public call resolves
 * the item's node inside a session run by the template; if that lookup fails, it throws
 * NotFoundException. Writes go through updateNode, which saves the session only after the callback
 * returns. Writing first deletes every existing team node and then adds one node per given team,
 * storing role ids. Reading turns those ids back into role names using the role service's current
 * roles.
 */
package com.torrotro.xlplatform.security

import java.util.UUID
import javax.jcr.{Node, Session}

import com.torrotro.deployit.checks.Checks.checkArgument
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.jcr.ScalaJcrTemplate
import com.torrotro.deployit.repository.JcrPathHelper.getAbsolutePathFromId
import com.torrotro.deployit.security._
import com.torrotro.xlplatform.security.JcrTeamService._
import org.slf4j.{Logger, LoggerFactory}
import org.springframework.security.core.Authentication

import scala.collection.JavaConversions._
import scala.util.{Failure, Success, Try}

/**
 * The search pattern selects only children whose names start with the prefix, so the item's other
 * child nodes are never read or removed as teams.
 */
object JcrTeamService {
  val NAME_PROPERTY = "name"
  val ROLES_PROPERTY = "roles"
  val PRINCIPALS_PROPERTY = "principals"
  val TEAM_NODE_PREFIX = "Team$"
  val TEAM_NODE_SEARCH_PATTERN = TEAM_NODE_PREFIX + "*"
}

class JcrTeamService(jcrTemplate: ScalaJcrTemplate, roleService: RoleService) extends TeamService {
  private val logger: Logger = LoggerFactory.getLogger(classOf[JcrTeamService])

  def getTeamsFor(principal: String, onConfigurationItem: String): java.util.List[Team] = {
    getTeamsFor(Seq(principal), roleService.getRolesFor(principal), onConfigurationItem)
  }

  override def getTeamsFor(auth: Authentication, onConfigurationItem: String): java.util.List[Team] = {
    getTeamsFor(auth, roleService.getRolesFor(auth), onConfigurationItem)
  }

  override def getTeamsFor(auth: Authentication, roles: java.util.List[Role], onConfigurationItem: String): java.util.List[Team] = {
    getTeamsFor(Permissions.authenticationToPrincipals(auth), roles, onConfigurationItem)
  }

  /**
   * Either condition is enough: one shared principal or one matching role name includes the team.
   * With no principals and no roles, the result is empty.
   */
  def getTeamsFor(principals: java.util.Collection[String], roles: java.util.List[Role], onConfigurationItem: String): java.util.List[Team] = {
    val teams = getTeams(onConfigurationItem)
    val roleNames = roles.map(_.getName)
    teams.filter(team =>
      team.getPrincipals.exists(principals.contains) ||
        team.getRoles.exists(roleNames.contains)
    )
  }

  override def getTeams(onConfigurationItem: String): java.util.List[Team] = readNode(onConfigurationItem) { node =>
    readTeams(node)
  }

  def writeTeams(teams: java.util.List[Team], onConfigurationItem: String): Unit = updateNode(onConfigurationItem) { node =>
    writeTeams(node, teams)
  }

  private def readTeams(node: Node): Seq[Team] = {
    logger.debug(s"Reading teams from node [${node.getPath}]")
    // The id lookup is built once per read and shared by every team that readTeam parses.
    val rolesById: java.util.Map[String, Role] = JcrPermissions.buildLookupById(this.roleService.getRoles)
    val teams = readTeamNodesOf(node).map(readTeam(rolesById))
    logger.debug(s"[${teams.length}] teams read from node [${node.getPath}]")
    teams
  }

  /**
   * Removing before adding means the node ends up holding exactly the given teams, including teams
   * that keep an existing id as their node name.
   */
  private def writeTeams(node: Node, teams: Seq[Team]): Seq[Team] = {
    removeTeamNodesOf(node)
    addTeamNodesTo(node, teams)
    readTeams(node)
  }

  private def readTeamNodesOf(node: Node): Seq[Node] =
    node.getNodes(TEAM_NODE_SEARCH_PATTERN).toSeq.asInstanceOf[Seq[Node]]

  private def removeTeamNodesOf(node: Node) {
    logger.debug(s"Removing teams from node [${node.getPath}]")
    readTeamNodesOf(node).foreach(_.remove())
  }

  private def addTeamNodesTo(node: Node, teams: Seq[Team]) {
    teams.foreach { team =>
      logger.debug(s"Adding team [${team.getName}] to node [${node.getPath}]")
      // A null or empty id gets a generated name such as the prefix followed by a random UUID, so
      // the search pattern will find it. A non-empty id is used as the node name unchanged.
      val teamId = team.getId match {
        case id: String if !id.isEmpty => id
        case _ => TEAM_NODE_PREFIX + UUID.randomUUID.toString
      }
      // The caller's Team object is modified, so it carries the id it was stored under.
      team.setId(teamId)
      val rolesByName: java.util.Map[String, Role] = JcrPermissions.buildLookupByName(this.roleService.getRoles)
      val teamNode = node.addNode(teamId)
      teamNode.setProperty(NAME_PROPERTY, team.getName)
      teamNode.setProperty(PRINCIPALS_PROPERTY, JcrPermissions.joinIds(team.getPrincipals))
      // Roles are stored as ids, so renaming a role does not break a team; reading maps the ids
      // back through rolesById.
      teamNode.setProperty(ROLES_PROPERTY, JcrPermissions.joinIds(roleNamesToIds(team.getRoles, rolesByName)))
    }
  }

  private[this] def readTeam(rolesById: java.util.Map[String, Role])(node: Node): Team = {
    val id = node.getName
    val name = node.getProperty(NAME_PROPERTY).getString
    val roles = roleIdsToNames(JcrPermissions.splitIds(node.getProperty(ROLES_PROPERTY).getString), rolesById)
    val principals: java.util.List[String] = JcrPermissions.splitIds(node.getProperty(PRINCIPALS_PROPERTY).getString)
    new Team(id, name, roles, principals)
  }

  private[this] def roleIdsToNames(rolesIds: Seq[String], rolesById: java.util.Map[String, Role]): Seq[String] = {
    // Unknown role ids map to this placeholder and are then dropped
    val missingRole = new Role(null)
    // For example, stored ids [a, x] where only a exists give just the name of role a.
    rolesIds
      .map(roleId => rolesById.getOrDefault(roleId, missingRole).getName)
      .filterNot(_ == missingRole.getName)
  }

  private[this] def roleNamesToIds(rolesNames: Seq[String], rolesByName: java.util.Map[String, Role]): Seq[String] =
    rolesNames.map { roleName =>
      // If any role name is unknown, the write throws here. Because updateNode saves only after
      // its callback returns, nothing from that write is saved.
      checkArgument(rolesByName.containsKey(roleName), "Role [%s] not found", roleName)
      rolesByName.get(roleName).getId
    }

  private def readNode[T](id: String)(callback: (Node) => T): T = withNodeAndSession(id) { (node, session) =>
    callback(node)
  }

  private def updateNode[T](id: String)(callback: (Node) => T): T = withNodeAndSession(id) { (node, session) =>
    val result = callback(node)
    session.save()
    result
  }

  private def withNodeAndSession[T](id: String)(callback: (Node, Session) => T): T = jcrTemplate.execute { session =>
    // Any failure of getNode becomes NotFoundException naming the id, and the original cause is
    // discarded.
    Try(session.getNode(getAbsolutePathFromId(id))) match {
      case Success(node) => callback(node, session)
      case Failure(_) => throw new NotFoundException("Configuration item [%s] not found", id)
    }
  }
}
