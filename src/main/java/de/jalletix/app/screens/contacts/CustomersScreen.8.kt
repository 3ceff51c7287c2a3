package de.jalletix.app.screens.contacts
