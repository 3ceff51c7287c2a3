package de.jalletix.app.screens.dashboard
